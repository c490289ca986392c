/*
 * Holds the mutable state shared by one scoring-task push run. The caller fills in the view, bill,
 * operation and selected rows, and the push steps then read and write the scheme, scorer, supplier
 * and generated-object fields on this same instance. The success flags start as true, and the
 * message and log builders collect text across steps, so a later step adds to what an earlier one
 * wrote. Almost every member is a plain accessor with no checks. The exceptions are the message
 * and log setters, which append instead of replacing, and the bill counter, which can only go up.
 */
package kd.scm.src.common.score;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntryType;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * description: 计分上下文
 */
@SdkPublic
public class SrcScoreTaskContext {
	/**
	 * 视图
	 */
	private IFormView view;
	
	/**
	 * 功能
	 */
	private String operation;
	
	/**
	 * Operation key copied from the bid-opening context next to operation; it is stored and
	 * returned unchanged.
	 */
	private String operateKey;
	
	/**
	 * 单据主对象
	 */
	private DynamicObject billObj;
	
	/**
	 * 过滤条件
	 */
	private QFilter qFilter;
	
	/**
	 * 成功
	 */
	private boolean succed = true;
	
	/**
	 * 包件级别推送计分是否成功
	 */
	private boolean packageSucced = true;
	
	/**
	 * 错误信息
	 */
	private StringBuilder message;
	
	/**
	 * 配置对象集合
	 */
	private DynamicObject[] configObjs;
	
	/**
	 * 配置对象
	 */
	private DynamicObject configObj;
	
	/**
	 * 选中的包件ID集合
	 */
	private Set<Long> selectPackageIds;
	
	/**
	 * 包件名称
	 */
	private String packageName;
	
	/**
	 * 计分类别
	 */
	private String scoreType;
	
	/**
	 * 计分任务单ID
	 */
	private long scoretaskId;
	
	/**
	 * 项目ID
	 */
	private long projectId;
	
	/**
	 * 包件ID
	 */
	private long packageId;
	
	/**
	 * 采购清单ID
	 */
	private long purlistId;
	
	/**
	 * 指标类型ID
	 */
	private long indextypeId;
	
	/**
	 * 商务标标记
	 */
	private boolean isBizScore;
	
	/**
	 * 计分方案对象
	 */
	private DynamicObject schemeObj;
	
	/**
	 * 计分方案ID
	 */
	private long schemeId;
	
	/**
	 * 计分方案指标信息
	 */
	private DynamicObjectCollection schemeIndexs = new DynamicObjectCollection();
	
	/**
	 * 计分方案指标信息对象
	 */
	private DynamicObject schemeIndex;
	
	/**
	 * 计分专家信息
	 */
	private DynamicObjectCollection scorerRows;
	
	/**
	 * 计分专家对象
	 */
	private DynamicObjectCollection scorerObjs;
	
	/**
	 * 计分专家对象类型
	 */
	private EntryType scorerType;
	
	/**
	 * 分数
	 */
	private BigDecimal score;
	
	/**
	 * 指标序号
	 */
	private int indexSeq;
	
	/**
	 * 专家序号
	 */
	private int scorerSeq;
	
	/**
	 * 指标权重
	 */
	private BigDecimal weight;
	
	/**
	 * 供应商类型
	 */
	private String supplierType;
	
	/**
	 * 供应商id
	 */
	private long supplierId;
	
	/**
	 * 用户id集合
	 */
	private Set<Long> userIds = new HashSet<>();
	
	/**
	 * 第一次生成的计分任务单对象集合
	 */
	private ArrayList<DynamicObject> scoreTaskObjs = new ArrayList<>();
	
	/**
	 * 所有生成的计分任务单对象集合
	 */
	private ArrayList<DynamicObject> allScoreTaskObjs = new ArrayList<>();
	
	/**
	 * 第一次生成的计分汇总对象集合
	 */
	private ArrayList<DynamicObject> tecSumObjs = new ArrayList<>();
	
	/**
	 * 所有生成的计分汇总对象集合
	 */
	private ArrayList<DynamicObject> allTecSumObjs = new ArrayList<>();
	
	/**
	 * 第一次生成商务标指标关联对象集合
	 */
	private List<DynamicObject> indexObjs = new ArrayList<>();
	
	/**
	 * 每次生成商务标指标关联对象集合
	 */
	
	private List<DynamicObject> allIndexObjs = new ArrayList<>();
	/**
	 * 子项目的供应商集合
	 */
	private DynamicObject[] tenderSuppliers;
	
	/**
	 * 所有项目的供应商集合
	 */
	private List<DynamicObject> allTenderSuppliers = new ArrayList<>();
	
	/**
	 * 商务标计分任务关联标段包BID状态的计分管理方式
	 */
	private String manageType;
	
	/**
	 * 当前处理供应商
	 */
	private DynamicObject tenderSupplier;
	
	/**
	 * 计分任务单临时对象（只是用计分任务单的字段，）
	 */
	private DynamicObject scoreTaskObj;
	
	/**
	 * 商务标指标关联对象
	 */
	private DynamicObject indexEntryObj;
	
	/**
	 * 是否资质审查
	 */
	private boolean isAptitudeAudit;
	
	/**
	 * 是否二次资质审查
	 */
	private boolean isAptitudeAudit2;
	
	/**
	 * 是否专家评审
	 */
	private boolean isExpertEvaluate;
	
	/**
	 * 资质审查配置单
	 */
	private String configCompKey;
	
	/**
	 * Kept next to configCompKey and returned exactly as set; no code here derives one value from
	 * the other.
	 */
	private String configCompKeyF7;
	
	/**
	 * 资质审查结果单
	 */
	private String resultCompKey;
	
	/**
	 * Kept next to resultCompKey and returned exactly as set; no code here derives one value from
	 * the other.
	 */
	private String resultCompKeyF7;
	
	/**
	 * 基础资料缓存，不用循环查基础资料
	 * key: id
	 */
	private Map<Long,DynamicObject> baseTypeMap = new HashMap<Long,DynamicObject>();
	
	/**
	 * 是否开标时推送供应商
	 */
	private boolean isOpenBySupplier;
	
	/**
	 * 是否按项目推送,false是按包件推，true是按项目推
	 */
	private boolean isByProject;
	
	/**
	 * 开标分包下的包件列表
	 */
	private List<DynamicObject> selectedRowDatas= new ArrayList<DynamicObject>(16);
	
	/**
	 * 是否重新创建商务标指标
	 */
	private boolean isCreateBizIndex;
	
	/**
	 * 是否按采购清单“技术分”推送计分任务
	 */
	private boolean isPushTecByPurlist;
	/**
	 * 是否按采购清单“商务分”推送计分任务
	 */
	private boolean isPushBizByPurlist;
	/**
	 * 按采购清单推送时，入围的采购清单id
	 */
	private Set<String> purlistIdSet;
	
	/**
	 * A plain string that is separate from baseTypeMap; no code here ties the two together.
	 */
	private String baseType;
	
	/**
	 * Starts as an empty HashSet, so callers can add without a null check, and repeated strings
	 * collapse into one entry.
	 */
	private Set<String> scoreTaskSet = new HashSet<>();
	/**
	 * 资质审查以及资质审查2是否开标：开标即推计分任务
	 */
	private boolean isAptOpen;
	
	/**
	 * Starts as an empty map keyed by string, so lookups before any put return null rather than
	 * throwing.
	 */
	private Map<String, DynamicObject> scoreMap = new HashMap<>();
	/**
	 * 开标日志
	 */
	private StringBuilder logMessage;
	
	/**
	 * Starts at 0 and can only be raised by addScoreTaskBillNum; there is no setter and no reset.
	 * The push entry treats a value of 0 after saving as failure.
	 */
	private int scoreTaskBillNum = 0;

	/**
	 * Never returns null: a missing builder, an empty builder or one holding only whitespace all
	 * give "".
	 */
	public String getMessage() {
		
		// isBlank accepts the StringBuilder as a CharSequence and returns true for null, so this
		// one test covers both the unset and the empty case.
		if(StringUtils.isBlank(message)) {
			return "";
		}
		return message.toString();
	}

	/**
	 * Joins messages from successive steps with a ";\n" separator. For example, setMessage("A")
	 * followed by setMessage("B") leaves "A;\nB".
	 */
	public void setMessage(String message) {
		if(StringUtils.isBlank(this.message)) {
			// A fresh builder is made here, so any leftover whitespace-only text is dropped
			// instead of prefixing the first real message.
			this.message = new StringBuilder().append(message);
		}else {
			this.message.append(";\n").append(message);
		}
	}
	
	/**
	 * May be null; the push entry's bill-type lookup falls back to a default when the view is
	 * null.
	 */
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

	public QFilter getqFilter() {
		return qFilter;
	}

	public void setqFilter(QFilter qFilter) {
		this.qFilter = qFilter;
	}
	
	/**
	 * Starts true, so the run counts as successful until some step sets it false.
	 */
	public boolean isSucced() {
		return succed;
	}

	public void setSucced(boolean succed) {
		this.succed = succed;
	}
	
	public DynamicObject[] getConfigObjs() {
		return configObjs;
	}

	public void setConfigObjs(DynamicObject[] configObjs) {
		this.configObjs = configObjs;
	}
	
	public DynamicObject getConfigObj() {
		return configObj;
	}

	public void setConfigObj(DynamicObject configObj) {
		this.configObj = configObj;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * The push entry sends score-task messages only when this equals "1".
	 */
	public String getScoreType() {
		return scoreType;
	}

	public void setScoreType(String scoreType) {
		this.scoreType = scoreType;
	}

	public long getScoretaskId() {
		return scoretaskId;
	}

	public void setScoretaskId(long scoretaskId) {
		this.scoretaskId = scoretaskId;
	}

	public long getProjectId() {
		return projectId;
	}

	public void setProjectId(long projectId) {
		this.projectId = projectId;
	}

	public long getPackageId() {
		return packageId;
	}

	public void setPackageId(long packageId) {
		this.packageId = packageId;
	}

	public long getIndextypeId() {
		return indextypeId;
	}

	public void setIndextypeId(long indextypeId) {
		this.indextypeId = indextypeId;
	}
	
	public DynamicObject getSchemeObj() {
		return schemeObj;
	}

	public void setSchemeObj(DynamicObject schemeObj) {
		this.schemeObj = schemeObj;
	}

	public long getSchemeId() {
		return schemeId;
	}

	public void setSchemeId(long schemeId) {
		this.schemeId = schemeId;
	}

	/**
	 * Starts as an empty collection, so it is non-null unless a caller passes null to the setter.
	 */
	public DynamicObjectCollection getSchemeIndexs() {
		return schemeIndexs;
	}

	public void setSchemeIndexs(DynamicObjectCollection schemeIndexs) {
		this.schemeIndexs = schemeIndexs;
	}

	public DynamicObject getSchemeIndex() {
		return schemeIndex;
	}

	public void setSchemeIndex(DynamicObject schemeIndex) {
		this.schemeIndex = schemeIndex;
	}

	public DynamicObjectCollection getScorerRows() {
		return scorerRows;
	}

	public void setScorerRows(DynamicObjectCollection scorerRows) {
		this.scorerRows = scorerRows;
	}

	public DynamicObjectCollection getScorerObjs() {
		return scorerObjs;
	}

	public void setScorerObjs(DynamicObjectCollection scorerObjs) {
		this.scorerObjs = scorerObjs;
	}

	public EntryType getScorerType() {
		return scorerType;
	}

	public void setScorerType(EntryType scorerType) {
		this.scorerType = scorerType;
	}

	public BigDecimal getScore() {
		return score;
	}

	public void setScore(BigDecimal score) {
		this.score = score;
	}

	public int getIndexSeq() {
		return indexSeq;
	}

	public void setIndexSeq(int indexSeq) {
		this.indexSeq = indexSeq;
	}

	public int getScorerSeq() {
		return scorerSeq;
	}

	public void setScorerSeq(int scorerSeq) {
		this.scorerSeq = scorerSeq;
	}

	public BigDecimal getWeight() {
		return weight;
	}

	public void setWeight(BigDecimal weight) {
		this.weight = weight;
	}

	/**
	 * Returns the live set, so additions made by callers are seen by every later step.
	 */
	public Set<Long> getUserIds() {
		return userIds;
	}

	public void setUserIds(Set<Long> userIds) {
		this.userIds = userIds;
	}

	/**
	 * Returns the live list, so steps add generated objects in place; a setter call replaces the
	 * whole list.
	 */
	public ArrayList<DynamicObject> getScoreTaskObjs() {
		return scoreTaskObjs;
	}

	public void setScoreTaskObjs(ArrayList<DynamicObject> scoreTaskObjs) {
		this.scoreTaskObjs = scoreTaskObjs;
	}

	public ArrayList<DynamicObject> getAllScoreTaskObjs() {
		return allScoreTaskObjs;
	}

	public void setAllScoreTaskObjs(ArrayList<DynamicObject> allScoreTaskObjs) {
		this.allScoreTaskObjs = allScoreTaskObjs;
	}

	public ArrayList<DynamicObject> getTecSumObjs() {
		return tecSumObjs;
	}

	public void setTecSumObjs(ArrayList<DynamicObject> tecSumObjs) {
		this.tecSumObjs = tecSumObjs;
	}

	public ArrayList<DynamicObject> getAllTecSumObjs() {
		return allTecSumObjs;
	}

	public void setAllTecSumObjs(ArrayList<DynamicObject> allTecSumObjs) {
		this.allTecSumObjs = allTecSumObjs;
	}

	public List<DynamicObject> getIndexObjs() {
		return indexObjs;
	}

	public void setIndexObjs(List<DynamicObject> indexObjs) {
		this.indexObjs = indexObjs;
	}

	public List<DynamicObject> getAllIndexObjs() {
		return allIndexObjs;
	}

	public void setAllIndexObjs(List<DynamicObject> allIndexObjs) {
		this.allIndexObjs = allIndexObjs;
	}

	/**
	 * Null until set, unlike allTenderSuppliers, which starts as an empty list.
	 */
	public DynamicObject[] getTenderSuppliers() {
		return tenderSuppliers;
	}

	public void setTenderSuppliers(DynamicObject[] tenderSuppliers) {
		this.tenderSuppliers = tenderSuppliers;
	}

	/**
	 * Starts true and is tracked apart from succed, so a package-level result can be recorded
	 * without changing the overall flag.
	 */
	public boolean isPackageSucced() {
		return packageSucced;
	}

	public void setPackageSucced(boolean packageSucced) {
		this.packageSucced = packageSucced;
	}

	public String getSupplierType() {
		return supplierType;
	}

	public void setSupplierType(String supplierType) {
		this.supplierType = supplierType;
	}

	public long getSupplierId() {
		return supplierId;
	}

	public void setSupplierId(long supplierId) {
		this.supplierId = supplierId;
	}

	public boolean isBizScore() {
		return isBizScore;
	}

	public void setBizScore(boolean isBizScore) {
		this.isBizScore = isBizScore;
	}

	/**
	 * Null until set, so callers must not assume an empty set.
	 */
	public Set<Long> getSelectPackageIds() {
		return selectPackageIds;
	}

	public void setSelectPackageIds(Set<Long> selectPackageIds) {
		this.selectPackageIds = selectPackageIds;
	}

	public String getManageType() {
		return manageType;
	}

	public void setManageType(String manageType) {
		this.manageType = manageType;
	}

	public DynamicObject getTenderSupplier() {
		return tenderSupplier;
	}

	public void setTenderSupplier(DynamicObject tenderSupplier) {
		this.tenderSupplier = tenderSupplier;
	}

	public DynamicObject getScoreTaskObj() {
		return scoreTaskObj;
	}

	public void setScoreTaskObj(DynamicObject scoreTaskObj) {
		this.scoreTaskObj = scoreTaskObj;
	}

	public DynamicObject getIndexEntryObj() {
		return indexEntryObj;
	}

	public void setIndexEntryObj(DynamicObject indexEntryObj) {
		this.indexEntryObj = indexEntryObj;
	}

	public List<DynamicObject> getAllTenderSuppliers() {
		return allTenderSuppliers;
	}

	public void setAllTenderSuppliers(List<DynamicObject> allTenderSuppliers) {
		this.allTenderSuppliers = allTenderSuppliers;
	}

	public boolean isAptitudeAudit() {
		return isAptitudeAudit;
	}

	public void setAptitudeAudit(boolean isAptitudeAudit) {
		this.isAptitudeAudit = isAptitudeAudit;
	}
	
	public boolean isAptitudeAudit2() {
		return isAptitudeAudit2;
	}

	public void setAptitudeAudit2(boolean isAptitudeAudit2) {
		this.isAptitudeAudit2 = isAptitudeAudit2;
	}

	public String getConfigCompKey() {
		return configCompKey;
	}

	public void setConfigCompKey(String configCompKey) {
		this.configCompKey = configCompKey;
	}

	public String getConfigCompKeyF7() {
		return configCompKeyF7;
	}

	public void setConfigCompKeyF7(String configCompKeyF7) {
		this.configCompKeyF7 = configCompKeyF7;
	}

	public String getResultCompKey() {
		return resultCompKey;
	}

	public void setResultCompKey(String resultCompKey) {
		this.resultCompKey = resultCompKey;
	}
	
	public String getResultCompKeyF7() {
		return resultCompKeyF7;
	}

	public void setResultCompKeyF7(String resultCompKeyF7) {
		this.resultCompKeyF7 = resultCompKeyF7;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	/**
	 * Returns the live cache keyed by id; entries put here are reused for the rest of the run
	 * instead of being queried again.
	 */
	public Map<Long, DynamicObject> getBaseTypeMap() {
		return baseTypeMap;
	}

	public void setBaseTypeMap(Map<Long, DynamicObject> baseTypeMap) {
		this.baseTypeMap = baseTypeMap;
	}

	public boolean isOpenBySupplier() {
		return isOpenBySupplier;
	}

	public void setOpenBySupplier(boolean isOpenBySupplier) {
		this.isOpenBySupplier = isOpenBySupplier;
	}

	public boolean isByProject() {
		return isByProject;
	}

	public void setByProject(boolean isByProject) {
		this.isByProject = isByProject;
	}

	/**
	 * Starts as an empty list with capacity 16; the push entry replaces it with the bid-opening
	 * context's list.
	 */
	public List<DynamicObject> getSelectedRowDatas() {
		return selectedRowDatas;
	}

	public void setSelectedRowDatas(List<DynamicObject> selectedRowDatas) {
		this.selectedRowDatas = selectedRowDatas;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public void setOperateKey(String operateKey) {
		this.operateKey = operateKey;
	}

	public boolean isCreateBizIndex() {
		return isCreateBizIndex;
	}

	public void setCreateBizIndex(boolean isCreateBizIndex) {
		this.isCreateBizIndex = isCreateBizIndex;
	}

	public boolean isPushTecByPurlist() {
		return isPushTecByPurlist;
	}

	public void setPushTecByPurlist(boolean isPushTecByPurlist) {
		this.isPushTecByPurlist = isPushTecByPurlist;
	}

	public boolean isPushBizByPurlist() {
		return isPushBizByPurlist;
	}

	public void setPushBizByPurlist(boolean isPushBizByPurlist) {
		this.isPushBizByPurlist = isPushBizByPurlist;
	}

	/**
	 * Null until set; no default set is created.
	 */
	public Set<String> getPurlistIdSet() {
		return purlistIdSet;
	}

	public void setPurlistIdSet(Set<String> purlistIdSet) {
		this.purlistIdSet = purlistIdSet;
	}
	
	public long getPurlistId() {
		return purlistId;
	}

	public void setPurlistId(long purlistId) {
		this.purlistId = purlistId;
	}

	/**
	 * Unlike the String overload, when a message already exists this appends the builder's text
	 * with no separator. When no builder exists yet, it adopts the given instance itself.
	 */
	public void setMessage(StringBuilder message) {
		if(null == this.message) {
			// The given builder is stored by reference, so later appends through this context also
			// change the caller's builder, and the reverse also holds.
			this.message = message;
		}else {
			// Example: an existing "A" plus an argument holding "B" gives "AB".
			this.message.append(message);
		}
	}

	public boolean isExpertEvaluate() {
		return isExpertEvaluate;
	}

	public void setExpertEvaluate(boolean isExpertEvaluate) {
		this.isExpertEvaluate = isExpertEvaluate;
	}

	public String getBaseType() {
		return baseType;
	}

	public void setBaseType(String baseType) {
		this.baseType = baseType;
	}

	public Set<String> getScoreTaskSet() {
		return scoreTaskSet;
	}

	public void setScoreTaskSet(Set<String> scoreTaskSet) {
		this.scoreTaskSet = scoreTaskSet;
	}

	public boolean isAptOpen() {
		return isAptOpen;
	}

	public void setAptOpen(boolean isAptOpen) {
		this.isAptOpen = isAptOpen;
	}

	public Map<String, DynamicObject> getScoreMap() {
		return scoreMap;
	}

	public void setScoreMap(Map<String, DynamicObject> scoreMap) {
		this.scoreMap = scoreMap;
	}

	/**
	 * Null until the first setLogMessage call; the push entry hands this builder to setMessage
	 * when no bills were produced.
	 */
	public StringBuilder getLogMessage() {
		return logMessage;
	}

	public void setLogMessage(StringBuilder logMessage) {
		// Follows the same rule as setMessage(StringBuilder): the first call adopts the given
		// instance, and later calls append its text with no separator.
		if(null== this.logMessage) {
			this.logMessage = logMessage;
		}else {
			this.logMessage.append(logMessage);
		}
	}

	/**
	 * The push entry reads this after saving; 0 turns the run into a failure.
	 */
	public int getScoreTaskBillNum() {
		return scoreTaskBillNum;
	}

	/**
	 * The only way to change the counter; each call adds one bill.
	 */
	public void addScoreTaskBillNum() {
		this.scoreTaskBillNum++;
	}
	
	
}
