/*
 * Carries the state of one bid-open run between the prepare, handler and after-handler plug-ins:
 * the caller fills the view, bill, project, filters and flags, and each plug-in reads what it
 * needs and writes its outcome back. In this code the button handlers read the view and button,
 * and SrcBidOpenHideSupplierName reads the project id and sets hideSupplierName.
 * SrcSynthCalculateHandler reads the project and entity ids, and SrcPushScoreTaskHandler reads the
 * bill object and replaces the result map. Nothing is validated or copied; getters hand out the
 * stored references.
 */
package kd.scm.src.common.bidopen;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkPublic;

/**
 * 开标上下文
 */
@SdkPublic
public class SrcBidOpenContext {
	/**
	 * The button handlers call methods on this view without a null check, so it must be set before
	 * they run.
	 */
	private IFormView view; //视图
	private DynamicObject billObj; //单据对象（项目或开标组件）
	/**
	 * A primitive, so it reads 0 until set; the hide-name and synthetic-calculation steps look the
	 * project up by this id.
	 */
	private long projectId; //项目ID
	private String entityId; //单据实体
	private String openType; //开标类型
	private String operation; //开标操作
	private String operateKey; //操作标识
	private List<DynamicObject> selectedRowDatas; //选中的行
	private QFilter tecFilter; //技术标过滤条件
	private QFilter bizFilter; //商务标过滤条件
	private QFilter aptFilter; //资质标过滤条件
	private QFilter purlistFilter; //采购清单过滤条件
	private QFilter packageFilter; //包过滤条件
	private QFilter bidDocFilter; //标书文件过滤条件
	private boolean othOpenByBiz; //其他标书是否随商务标开启
	/**
	 * SrcBidOpenButtonVisible switches on this string, so a null value there throws
	 * NullPointerException; the same string is the control key that handler shows or hides.
	 */
	private String button; //按钮标识
	private DynamicObject row; //当前开标分录
	/**
	 * Has no initializer, so it is null until setSb is called; a plug-in that appends tip text
	 * needs it set first.
	 */
	private StringBuilder sb; //开标提示信息
	private List<Long> tecList; //技术开标的标段
	private List<Long> bizList; //商务开标的标段
	private List<Long> aptList; //资审开标的标段
	private List<Long> supList; //开标的供应商
	/**
	 * Stored as the array passed in, so changes to that array's elements show through here.
	 */
	private DynamicObject[] packageObjs; //开标记录
	/**
	 * Stays false when SrcBidOpenHideSupplierName finds no project for the id.
	 */
	private boolean openBySupplier; //是否按供应商开标
	private boolean hideSupplierName; //是否隐藏供应商名称

	/**
	 * 开标记录主键（按供应商开标时）
	 */
	private Set<Long> selectIds = new HashSet<Long>();

	/**
	 * 处理结果（succed、message）。The handlers replace it with their save results; it starts as a
	 * success, so a step that matches no row still reports success.
	 */
	private Map<String, Object> resultMap = new HashMap<String, Object>();

	/**
	 * 提示信息
	 */
	private String message = "";

	/**
	 * The keys are spelled succed and message; a reader asking for succeed gets null.
	 */
	public SrcBidOpenContext() {
		resultMap.put("succed", Boolean.TRUE);
		resultMap.put("message", "");
	}

	public IFormView getView() {
		return view;
	}

	public void setView(IFormView view) {
		this.view = view;
	}

	public DynamicObject getBillObj() {
		return billObj;
	}

	public void setBillObj(DynamicObject billObj) {
		this.billObj = billObj;
	}

	public long getProjectId() {
		return projectId;
	}

	public void setProjectId(long projectId) {
		this.projectId = projectId;
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public String getOpenType() {
		return openType;
	}

	public void setOpenType(String openType) {
		this.openType = openType;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public void setOperateKey(String operateKey) {
		this.operateKey = operateKey;
	}

	public List<DynamicObject> getSelectedRowDatas() {
		return selectedRowDatas;
	}

	public void setSelectedRowDatas(List<DynamicObject> selectedRowDatas) {
		this.selectedRowDatas = selectedRowDatas;
	}

	public QFilter getTecFilter() {
		return tecFilter;
	}

	public void setTecFilter(QFilter tecFilter) {
		this.tecFilter = tecFilter;
	}

	public QFilter getBizFilter() {
		return bizFilter;
	}

	public void setBizFilter(QFilter bizFilter) {
		this.bizFilter = bizFilter;
	}

	public QFilter getAptFilter() {
		return aptFilter;
	}

	public void setAptFilter(QFilter aptFilter) {
		this.aptFilter = aptFilter;
	}

	public QFilter getPurlistFilter() {
		return purlistFilter;
	}

	public void setPurlistFilter(QFilter purlistFilter) {
		this.purlistFilter = purlistFilter;
	}

	public QFilter getPackageFilter() {
		return packageFilter;
	}

	public void setPackageFilter(QFilter packageFilter) {
		this.packageFilter = packageFilter;
	}

	public QFilter getBidDocFilter() {
		return bidDocFilter;
	}

	public void setBidDocFilter(QFilter bidDocFilter) {
		this.bidDocFilter = bidDocFilter;
	}

	public boolean isOthOpenByBiz() {
		return othOpenByBiz;
	}

	public void setOthOpenByBiz(boolean othOpenByBiz) {
		this.othOpenByBiz = othOpenByBiz;
	}

	public String getButton() {
		return button;
	}

	public void setButton(String button) {
		this.button = button;
	}

	public DynamicObject getRow() {
		return row;
	}

	public void setRow(DynamicObject row) {
		this.row = row;
	}

	/**
	 * Returns the builder itself, so text appended by one plug-in is seen by every later reader of
	 * the context.
	 */
	public StringBuilder getSb() {
		return sb;
	}

	public void setSb(StringBuilder sb) {
		this.sb = sb;
	}

	public List<Long> getTecList() {
		return tecList;
	}

	public void setTecList(List<Long> tecList) {
		this.tecList = tecList;
	}

	public List<Long> getBizList() {
		return bizList;
	}

	public void setBizList(List<Long> bizList) {
		this.bizList = bizList;
	}

	public List<Long> getAptList() {
		return aptList;
	}

	public void setAptList(List<Long> aptList) {
		this.aptList = aptList;
	}

	public List<Long> getSupList() {
		return supList;
	}

	public void setSupList(List<Long> supList) {
		this.supList = supList;
	}

	public DynamicObject[] getPackageObjs() {
		return packageObjs;
	}

	public void setPackageObjs(DynamicObject[] packageObjs) {
		this.packageObjs = packageObjs;
	}

	public boolean isOpenBySupplier() {
		return openBySupplier;
	}

	public void setOpenBySupplier(boolean openBySupplier) {
		this.openBySupplier = openBySupplier;
	}

	public boolean isHideSupplierName() {
		return hideSupplierName;
	}

	public void setHideSupplierName(boolean hideSupplierName) {
		this.hideSupplierName = hideSupplierName;
	}

	/**
	 * Returns the live set: ids added through it change the context, and setSelectIds may replace
	 * it with null.
	 */
	public Set<Long> getSelectIds() {
		return selectIds;
	}

	public void setSelectIds(Set<Long> selectIds) {
		this.selectIds = selectIds;
	}

	/**
	 * Returns the current map; after a handler calls setResultMap, a map fetched earlier no longer
	 * reflects the result.
	 */
	public Map<String, Object> getResultMap() {
		return resultMap;
	}

	public void setResultMap(Map<String, Object> resultMap) {
		this.resultMap = resultMap;
	}

	/**
	 * Starts as an empty string, not null.
	 */
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
