/*
 * Static entry points for bid opening on sourcing bills. Most methods build a fresh
 * SrcBidOpenContext or ExtPluginContext and fill in the inputs for one step. They then run a
 * handler list from SrcBidOpenFactory or ExtPluginFactory in list order over that shared context,
 * and return the result map or context the handlers leave behind. Several public methods wrap the
 * work in TX.required, mark rollback on any exception and rethrow it as KDBizException. The
 * selected packages for pushing score tasks are handed over through PdsObjectPools under a
 * "projectId_entityId_packageid" key, which getSelectPackageIds reads once and removes; other
 * helpers derive package open flags from supplier rows and pick direct opening or the open-apply
 * bill from flow config parameters.
 */
package kd.scm.src.common.bidopen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.entity.PdsObjectPools;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.pds.common.validator.SrcCommonValidatorHelper;
import kd.scm.src.common.bidopen.applyopen.ISrcCreateBidOpenApply;
import kd.scm.src.common.bidopen.bidopencomm.SrcBidAutoOpenByOpenType;
import kd.scm.src.common.bidopen.bidopencomm.SrcBidOpenAptBtnVisible;
import kd.scm.src.common.bidopen.bidopencomm.SrcBidOpenAptHandle;
import kd.scm.src.common.bidopen.bidopencomm.SrcBidOpenBizHandle;
import kd.scm.src.common.bidopen.bidopencomm.SrcBidOpenButtonVisible;
import kd.scm.src.common.bidopen.bidopencomm.SrcBidOpenConfirmHandle;
import kd.scm.src.common.bidopen.bidopencomm.SrcBidOpenHideSupplierName;
import kd.scm.src.common.bidopen.bidopencomm.SrcBidOpenInitPage;
import kd.scm.src.common.bidopen.bidopencomm.SrcBidOpenOldDataDelete;
import kd.scm.src.common.bidopen.bidopencomm.SrcBidOpenPkgOpenHandle;
import kd.scm.src.common.bidopen.bidopencomm.SrcBidOpenPushBtnVisible;
import kd.scm.src.common.bidopen.bidopencomm.SrcBidOpenSaveSupOpenData;
import kd.scm.src.common.bidopen.bidopencomm.SrcBidOpenTecHandle;
import kd.scm.src.common.util.SrcAppCache;
import kd.sdk.annotation.SdkPublic;

/**
 * 开标相关的门面
 */
@SdkPublic
public class SrcBidOpenFacade {
	
	/**
	 * 执行招标文件开标事件处理，返回结果Map<succed,Boolean,message,String>
	 * @param openType	开标类型
	 * @param tecFilter	技术标过滤条件
	 * @param bizFilter 商务标过滤条件
	 * @param aptFilter 资质标过滤
	 * @return
	 */
	public static Map<String,Object> openBidDoc(String openType,QFilter tecFilter,QFilter bizFilter,QFilter aptFilter){
		// Delegates with isOthOpenByBiz set to false.
		return openBidDoc(openType, tecFilter, bizFilter, aptFilter,false);
	}
	
	/**
	 * 执行招标文件开标事件处理，返回结果Map<succed,Boolean,message,String>
	 * @param openType
	 * @param tecFilter
	 * @param bizFilter
	 * @param aptFilter
	 * @param isOthOpenByBiz 是否其它开标活动的开启
	 * @return
	 */
	public static Map<String,Object> openBidDoc(String openType, QFilter tecFilter, QFilter bizFilter, QFilter aptFilter, boolean isOthOpenByBiz){
		SrcBidOpenContext context = new SrcBidOpenContext();
		context.setOpenType(openType);
		context.setTecFilter(tecFilter);
		context.setBizFilter(bizFilter);
		context.setAptFilter(aptFilter);
		context.setOthOpenByBiz(isOthOpenByBiz);
		// Each handler reads the filters from the same context and writes into it, so later
		// handlers see what earlier ones stored; the returned map is whatever the context holds
		// after the last handler.
		List<ISrcBidOpenHandler> handlers = SrcBidOpenFactory.getBiddocOpenHandlerInstances();
		for(ISrcBidOpenHandler handler : handlers){
			handler.process(context);
		}
		return context.getResultMap();
	}
	
	/**
	 * 执行采购清单开标事件处理，返回结果Map<succed,Boolean,message,String>
	 * @param purlistFilter	采购清单
	 * @return
	 */
	public static Map<String,Object> openPurlist(QFilter purlistFilter){
		// Only the purchase list filter is set; every other context field keeps its default.
		SrcBidOpenContext context = new SrcBidOpenContext();
		context.setPurlistFilter(purlistFilter);
		List<ISrcBidOpenHandler> handlers = SrcBidOpenFactory.getPurlistOpenHandlerInstances();
		for(ISrcBidOpenHandler handler : handlers){
			handler.process(context);
		}
		return context.getResultMap();
	}
	
	/**
	 * 包开标状态维护
	 * @param billObj		项目
	 * @param packageFilter	包物料过滤条件
	 * @return	返回结果Map<succed,Boolean,message,String>
	 */
	public static Map<String,Object> setPackageOpenStatus(DynamicObject billObj,QFilter packageFilter){
		SrcBidOpenContext context = new SrcBidOpenContext();
		context.setBillObj(billObj);
		context.setPackageFilter(packageFilter);
		// The handlers receive the project object and the package filter; the project is not
		// reloaded here.
		List<ISrcBidOpenHandler> handlers = SrcBidOpenFactory.getPackageStatusHandlerInstances();
		for(ISrcBidOpenHandler handler : handlers){
			handler.process(context);
		}
		return context.getResultMap();
	}
	
	/**
	 * 包的资质开标状态处理
	 * @param packageFilter	包物料过滤条件
	 * @return
	 */
	public static Map<String,Object> setPackageAptOpenStatus(QFilter packageFilter){
		// Unlike setPackageOpenStatus, no bill object is set, so these handlers work from the
		// package filter alone.
		SrcBidOpenContext context = new SrcBidOpenContext();
		context.setPackageFilter(packageFilter);
		List<ISrcBidOpenHandler> handlers = SrcBidOpenFactory.getPackageAptStatusHandlerInstances();
		for(ISrcBidOpenHandler handler : handlers){
			handler.process(context);
		}
		return context.getResultMap();
	}
	
	/**
	 * 招标项目开标状态处理
	 * @param projectId
	 * @return
	 */
	public static Map<String,Object> setProjectOpenStatus(long projectId){
		SrcBidOpenContext context = new SrcBidOpenContext();
		context.setProjectId(projectId);
		// The project is loaded from src_project by id before the handlers run; these are
		// ISrcBidOpenAfterHandler instances, not ISrcBidOpenHandler.
		DynamicObject billObj = BusinessDataServiceHelper.loadSingle(context.getProjectId(), "src_project");
		context.setBillObj(billObj);
		List<ISrcBidOpenAfterHandler> handlers = SrcBidOpenFactory.getProjectStatusHandlerInstances();
		for(ISrcBidOpenAfterHandler handler : handlers){
			handler.process(context);
		}
		return context.getResultMap();
	}
	
	/**
	 * 下发评审任务（内部其实会控制事务的，具体方法doPushScoreTask）
	 * @param view
	 * @param billObj
	 * @param operation 开标操作
	 * @return	返回结果Map<succed,Boolean,message,String>
	 */
	public static Map<String,Object> pushScoreTask(IFormView view,DynamicObject billObj,String operation,List<DynamicObject> selectedRowDatas){
		// The operation string is passed again as the operate key.
		return pushScoreTask(view, billObj, operation, selectedRowDatas, operation);
	}
	
	/**
	 * 下发评审任务（内部其实会控制事务的，具体方法doPushScoreTask）
	 * @param view
	 * @param billObj
	 * @param operation	开标操作
	 * @param selectedRowDatas
	 * @return	返回结果Map<succed,Boolean,message,String>
	 */
	public static Map<String,Object> pushScoreTask(IFormView view,DynamicObject billObj,String operation,List<DynamicObject> selectedRowDatas,String operateKey){
		// TX.required joins an existing transaction or starts one; the try returns the map, and
		// finally still closes the handle.
		TXHandle h = TX.required();
		try {
			return doPushScoreTask(view, billObj, operation, selectedRowDatas, operateKey);
		} catch (Exception e) {
			// Rollback is marked before rethrowing so nothing the handlers wrote is committed; the
			// wrapped message is the full stack trace text.
			h.markRollback();
			throw new KDBizException(ExceptionUtil.getStackTrace(e));
		}finally {
			h.close();
		}
	}
	
	/**
	 * Opens no transaction of its own; both callers, pushScoreTask and rePushScoreTask, run it
	 * inside one.
	 */
	private static Map<String,Object> doPushScoreTask(IFormView view,DynamicObject billObj,String operation,List<DynamicObject> selectedRowDatas,String operateKey){
		SrcBidOpenContext context = new SrcBidOpenContext();
		context.setView(view);
		context.setBillObj(billObj);
		// The project id is taken from the bill's primary key, so billObj must be the
		// project-level object the handlers expect.
		context.setProjectId(SrmCommonUtil.getPkValue(billObj));
		context.setOperation(operation);
		context.setOperateKey(operateKey);
		context.setSelectedRowDatas(selectedRowDatas);
		List<ISrcBidOpenAfterHandler> handlers = SrcBidOpenFactory.getPushScoreTaskHandlerInstances();
		for(ISrcBidOpenAfterHandler handler : handlers){
			handler.process(context);
		}
		return context.getResultMap();
	}
	
	/**
	 * 生成分包汇总表数据
	 * @param entityId 项目类型
	 * @param projectId
	 * @return
	 */
	public static Map<String,Object> synthCalculate(String entityId,long projectId){
		SrcBidOpenContext context = new SrcBidOpenContext();
		context.setEntityId(entityId);
		context.setProjectId(projectId);
		// Only the entity id and project id are set; the handlers load whatever else they need.
		List<ISrcBidOpenAfterHandler> handlers = SrcBidOpenFactory.getSynthCalculateHandlerInstances();
		for(ISrcBidOpenAfterHandler handler : handlers){
			handler.process(context);
		}
		return context.getResultMap();
	}
	
	/**
	 * 开标前校验
	 * @param billObj
	 * @return
	 */
	public static String bidAutoOpenVerify(DynamicObject billObj) {
		// Uses "allopen" as the default validation operation.
		return bidAutoOpenVerify(billObj, "allopen");
	}
	
	public static String bidAutoOpenVerify(DynamicObject billObj,String openType){
		// Validators are picked by the bill's entity name and open type; any messages are joined
		// with tabs, and "succed" is returned only when the list is null or empty, so callers
		// compare against that literal.
		List<String> messageList = SrcCommonValidatorHelper.validate(billObj, billObj.getDataEntityType().getName(), openType, null, null);
		if (null != messageList && messageList.size() > 0) {
			return PdsCommonUtils.list2StringUseTab(messageList);
		}
		return "succed";
	}
	
	/**
	 * 获取当前要开标的包，优先从内存中取
	 * @param projectId
	 * @param entityId
	 * @return
	 */
	public static Set<Long> getSelectPackageIds(long projectId,String entityId){
		Set<Long> selectPackageIds = null;
		//首先从内存取
		String key = String.valueOf(projectId) + '_' + entityId+"_"+"packageid";
		Object packageListObj = PdsObjectPools.getInstance(key);
		if(packageListObj!=null) {
			// The cast assumes the pooled value is a Set<Long>.
			selectPackageIds = (Set<Long>)packageListObj;
			// The entry is removed after reading, so a stored selection is used once; a second
			// call falls through to the query.
			PdsObjectPools.removeInstance(key);
		}
		// An empty stored set is treated like a missing one and replaced by all packages.
		if(null == selectPackageIds || selectPackageIds.size() == 0) {
			//内存也取不到，那就从所有的包里面去查吧
			DynamicObjectCollection rows = QueryServiceHelper.query("src_bidopenpackage", "package.id", new QFilter[] {new QFilter("billid", "=", projectId)});
			// Collects every package id linked to the project in src_bidopenpackage; toSet drops
			// duplicates and the result is empty when the project has no rows.
			selectPackageIds = rows.stream().map(e -> {return e.getLong("package.id");}).collect(Collectors.toSet());
		}
		return selectPackageIds;
	}
	
	/**
	 * 返回页面提示信息
	 * @param billObj
	 * @return
	 */
	public static SrcBidOpenContext getBidOpenTipMessage(DynamicObject billObj) {
		// Returns the context itself rather than a result map, so callers read whatever fields the
		// prepare handlers set.
		SrcBidOpenContext context = new SrcBidOpenContext();
		context.setBillObj(billObj);
		List<ISrcBidOpenPrepare> handlers = SrcBidOpenFactory.getBidOpenTipMessagePrepareInstances();
		for (ISrcBidOpenPrepare handler : handlers) {
			handler.process(context);
		}
		return context;
	}
	
	/**
	 * 开标插件通用执行处理
	 * @param context
	 * @param number 扩展插件编码
	 * @param defaultPlugin 默认插件
	 */
	public static void bidOpenCommHandle(SrcBidOpenContext context,String number,String defaultPlugin) {
		// The number selects the extension plugins and defaultPlugin names the default
		// implementation class; each returned handler runs in order on the caller's context.
		List<ISrcBidOpenHandler> handlers = ExtPluginFactory.getInstance().getExtPluginInstancesSingle(number, defaultPlugin);
        for (ISrcBidOpenHandler handler : handlers) {
            handler.process(context);
        }
	}
	
	public static void bidOpenCommHandle(IFormView view,String number,String defaultPlugin) {
		// A context carrying only the view, for handlers that read everything from the form.
		SrcBidOpenContext context = new SrcBidOpenContext();
		context.setView(view);
		bidOpenCommHandle(context, number, defaultPlugin);
	}
	
	/**
	 * 设置开标按钮控制
	 * @param view
	 * @param button
	 */
	public static void setOpenButtonVisible(IFormView view,String button) {
		SrcBidOpenContext context = new SrcBidOpenContext();
		context.setView(view);
		context.setButton(button);
		// The handler's simple class name is the extension code and its full name the default
		// plugin; the following wrappers use the same pattern.
		bidOpenCommHandle(context, SrcBidOpenButtonVisible.class.getSimpleName(), SrcBidOpenButtonVisible.class.getName());
	}
	
	/**
	 * 设置下发评审任务按钮控制
	 * @param view
	 */
	public static void setPushButtonVisible(IFormView view) {
		SrcBidOpenContext context = new SrcBidOpenContext();
		context.setView(view);
		bidOpenCommHandle(context, SrcBidOpenPushBtnVisible.class.getSimpleName(), SrcBidOpenPushBtnVisible.class.getName());
	}
	
	/**
	 * 设置资质开标按钮控制
	 * @param view
	 */
	public static void setAptOpenButtonVisible(IFormView view) {
		SrcBidOpenContext context = new SrcBidOpenContext();
		context.setView(view);
		bidOpenCommHandle(context, SrcBidOpenAptBtnVisible.class.getSimpleName(), SrcBidOpenAptBtnVisible.class.getName());
	}
	
	public static void handleTecBid(SrcBidOpenContext context,String opentype, DynamicObject row, List<Long> tecList, StringBuilder sb, DynamicObject[] packageObjs, List<Long> supList) {
		// Only the technical list is filled; the business and qualification lists are immutable
		// empty lists, so handlers must not add to them.
		setContextValue(context, opentype, row, tecList, Collections.emptyList(), Collections.emptyList(), sb, packageObjs, supList);
		bidOpenCommHandle(context, SrcBidOpenTecHandle.class.getSimpleName(), SrcBidOpenTecHandle.class.getName());
	}
	
	public static void handleBizBid(SrcBidOpenContext context,String opentype, DynamicObject row, List<Long> bizList, StringBuilder sb, DynamicObject[] packageObjs, List<Long> supList) {
		setContextValue(context, opentype, row, Collections.emptyList(), bizList, Collections.emptyList(), sb, packageObjs, supList);
		bidOpenCommHandle(context, SrcBidOpenBizHandle.class.getSimpleName(), SrcBidOpenBizHandle.class.getName());
	}
	
	public static void handleAptBid(SrcBidOpenContext context,String opentype, DynamicObject row, List<Long> aptList, StringBuilder sb, DynamicObject[] packageObjs, List<Long> supList) {
		setContextValue(context, opentype, row, Collections.emptyList(), Collections.emptyList(), aptList, sb, packageObjs, supList);
		bidOpenCommHandle(context, SrcBidOpenAptHandle.class.getSimpleName(), SrcBidOpenAptHandle.class.getName());
	}
	
	/**
	 * Overwrites all eight fields on the given context, so reusing one context for the tec, biz
	 * and apt calls replaces the previous call's lists and row.
	 */
	public static void setContextValue(SrcBidOpenContext context,String opentype, DynamicObject row, List<Long> tecList, List<Long> bizList, List<Long> aptList, StringBuilder sb, DynamicObject[] packageObjs, List<Long> supList) {
		context.setOpenType(opentype);
		context.setRow(row);
		context.setSb(sb);
		context.setTecList(tecList);
		context.setBizList(bizList);
		context.setAptList(aptList);
		context.setSupList(supList);
		context.setPackageObjs(packageObjs);
	}
	
	public static void initBidOpenPage(IFormView view) {
		SrcBidOpenFacade.bidOpenCommHandle(view, SrcBidOpenInitPage.class.getSimpleName(), SrcBidOpenInitPage.class.getName());
	}
	
	/**
	 * 开标处理
	 */
	public static void bidOpenHandle(IFormView view,String operateKey) {
		//1.先获取审批的控制类型
		String openControlType = getOpenControlType(view.getModel().getDataEntity(), operateKey);
		// "1" opens directly, "2" and "3" go through the open-apply bill ("3" also submits a new
		// one), and "4" or any other value does nothing. getOpenControlType already turns "2"/"3"
		// into "1" once an audited apply exists.
		switch(openControlType) {
		    case "1":
		    	directBidOpen(view, operateKey);
		    	break;
		    case "2":
		    case "3": 	
		    	applyBidOpen(view, operateKey, openControlType);
		    	break;
		    case "4":
		    	break;
		    default:
		}
		
	}
	
	/**
	 * 直接开标
	 * @param view
	 * @param operateKey
	 */
	public static void directBidOpen(IFormView view,String operateKey) {
		SrcBidOpenContext context = new SrcBidOpenContext();
		context.setView(view);
		context.setOperateKey(operateKey);
		bidOpenCommHandle(context, SrcBidOpenPkgOpenHandle.class.getSimpleName(), SrcBidOpenPkgOpenHandle.class.getName());
	}
	
	/**
	 * 申请单的开标
	 * @param view
	 * @param operateKey
	 */
	public static void applyBidOpen(IFormView view,String operateKey,String openControlType) {
		// Looks up an existing apply by project, source bill type and operate key.
		DynamicObject applyObj = getBidOpenApplyObj(view.getModel().getDataEntity(), operateKey);
		if(null == applyObj) {
			// A new apply is built and saved only when none exists; no extra parameters are
			// passed.
			applyObj = createBidOpenApplyObj(view.getModel().getDataEntity(), operateKey, null);
			PdsCommonUtils.saveDynamicObjects(applyObj);
			// Only a newly created apply is submitted; an existing one is opened as it is.
			if("3".equals(openControlType)) {
				//如果是提交就执行【提交】操作
				PdsCommonUtils.doOperation(applyObj, "submit", true);
			}
		}
		// The apply is opened for editing in a new main tab whether it was found or created; the
		// query at getBidOpenApplyObj includes "id" so getLong("id") works for found rows.
		OpenFormUtil.openBillPage(view, "src_bidopenapply", applyObj.getLong("id"), BillOperationStatus.EDIT, ShowType.MainNewTabPage, null, null);
	}
	
	/**
	 * 对外方法保证事务及刷新当前页面
	 * @param view
	 */
	public static void confirmHandle(IFormView view) {
		// The refresh below runs only when the transaction closes without error, because the catch
		// rethrows.
		TXHandle h = TX.required();
		try {
			//确认开标
			bidOpenCommHandle(view, SrcBidOpenConfirmHandle.class.getSimpleName(), SrcBidOpenConfirmHandle.class.getName());
		} catch (Exception e) {
			h.markRollback();
			throw new KDBizException(ExceptionUtil.getStackTrace(e));
		}finally {
			h.close();
		}
		view.invokeOperation("refresh");//刷新当前卡片
	}
	
	/**
	 * 下发评审任务
	 */
	public static void pushScoreTask(IFormView view,String operateKey,List<DynamicObject> selectedRowDatas) {
		// Built from the current entity's pk and the view's entity id so it matches the key
		// getSelectPackageIds reads, e.g. "1001_src_project_packageid".
		String key = String.valueOf(PdsCommonUtils.object2Long(view.getModel().getDataEntity().getPkValue())) + '_' + view.getEntityId()+"_"+"packageid";
		PdsObjectPools.putInstance(key, SrcBidOpenUtils.getSelectPackageIds(view));//保存当前要请求的包id到内存中
		// Calls the four-argument overload, which uses the operate key as both operation and key
		// inside its own transaction.
		Map<String,Object> resultMap = pushScoreTask(view, view.getModel().getDataEntity(),operateKey, selectedRowDatas);
		showPushResult(view, resultMap);
	}
	
	/**
	 * 重新下发评审任务
	 */
	public static void rePushScoreTask(IFormView view) {
		// Deleting old review data and pushing again share one transaction, so a failed push also
		// rolls back the deletion.
		Map<String, Object> resultMap = null;
		TXHandle h = TX.required();
		try {
			//删除评审任务及相关数据
			bidOpenCommHandle(view, SrcBidOpenOldDataDelete.class.getSimpleName(), SrcBidOpenOldDataDelete.class.getName());
			//下发评审任务
			resultMap = doPushScoreTask(view, view.getModel().getDataEntity(), "allopen", Collections.emptyList(),"allopen");
		} catch (Exception e) {
			h.markRollback();
			throw new KDBizException(ExceptionUtil.getStackTrace(e));
		}finally {
			h.close();
		}
		// The result is shown only after the transaction has closed successfully.
		showPushResult(view, resultMap);
	}
	
	private static void showPushResult(IFormView view, Map<String, Object> resultMap) {
		// A null map shows nothing; a missing or false "succed" shows the failure message, and a
		// null message is shown as an empty string.
		if(null != resultMap) {
			Object succed = resultMap.get("succed");
			Object message = null == resultMap.get("message")?"":resultMap.get("message");
			// The cast requires "succed" to be a Boolean when present.
			if (null != succed && (boolean) succed) {
				view.showMessage(ResManager.loadKDString("下达评标任务成功。","SrcBidOpenFacade_0","scm-src-common",new Object[0]), String.valueOf(message),MessageTypes.Default);
				// The page is refreshed only after success.
				view.invokeOperation("refresh");
			}else {
				view.showMessage(ResManager.loadKDString("下达评标任务失败。","SrcBidOpenFacade_1","scm-src-common",new Object[0]), String.valueOf(message),MessageTypes.Default);
			}
		}
	}
	
	/**
	 * 获取开标界面名称
	 * @param projectObj
	 * @return
	 */
	public static Map<String,String> getBidOpenNameMap(DynamicObject projectObj){
		// Maps the standard form keys to the page keys to open: supplier-self-open flows swap in
		// the supplier pages, otherwise each key maps to itself.
		Map<String,String> bidOpenNameMap = new HashMap<>(2);
		long sourceFlowId = SrmCommonUtil.getPkValue(projectObj.getDynamicObject("srctype"));
		// Reads the flow config parameter by the project's source flow (srctype) with false as
		// default, scoped by the project pk.
		boolean isOpenBySupplier = ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById(
				"pds_flowconfig", sourceFlowId, "isopenbysupplier", false,SrmCommonUtil.getPkValue(projectObj)));
		if(isOpenBySupplier) {
			bidOpenNameMap.put("src_bidopen_open", "src_supplier_open");
			bidOpenNameMap.put("src_bidopenpackage", "src_supplieropen");
		}else {
			bidOpenNameMap.put("src_bidopen_open", "src_bidopen_open");
			bidOpenNameMap.put("src_bidopenpackage", "src_bidopenpackage");
		}
		return bidOpenNameMap;
	}
	
	/**
	 * 更新包的状态
	 * @param projectId  项目ID
	 * @param packageIds 包ID集合
	 * @param openType   状态标识     isallopen:技术、商务  isbizopen：商务  istecopen：技术  isaptopen：资质
	 */
	public static void updatePackageOpenStatus(long projectId,Set<Long> packageIds,String openType) {
		QFilter qfilter = new QFilter("billid", "=", projectId);
		qfilter.and("package", "in", packageIds);
		// For a single type only packages whose flag is still "0" are loaded; "isallopen" loads
		// those with tec or biz unopened; any other value adds no flag condition.
		switch(openType) {
	        case "isaptopen" : 
	        case "istecopen" :
	        case "isbizopen" : qfilter.and(openType, "=", "0");break;
	        case "isallopen" : qfilter.and(new QFilter("istecopen","=","0").or(new QFilter("isbizopen","=","0")));break;
	        default :break;
		}
        String selectFields = DynamicObjectUtil.getSelectfields("src_bidopenpackage", false);
        DynamicObject[] packageObjs = BusinessDataServiceHelper.load("src_bidopenpackage", selectFields, qfilter.toArray());
        // Nothing is saved when no package matches.
        if(packageObjs.length == 0) {
        	return;
        }
    	List<DynamicObject> pacakgeList = new ArrayList<>(packageObjs.length);
    	for(DynamicObject packageObj:packageObjs) {
    		//验证供应商是否都开标（资质验证需要验证，技术，商务）
    		if(isAllSupplierOpen(projectId, packageObj.getLong("package.id"), openType)) {
    			switch(openType) {
    	        	case "isaptopen" : updateAptOpenStatus(packageObj);break;
    	        	case "istecopen" : updateTecOpenStatus(packageObj);break;
    	        	case "isbizopen" : updateBizOpenStatus(packageObj);break;
    	        	// "isallopen" sets both flags, also rewriting the date and user on one that
    	        	// was already open.
    	        	case "isallopen" : updateTecOpenStatus(packageObj);updateBizOpenStatus(packageObj);break;
    	        	default:break;
    			}
    			pacakgeList.add(packageObj);
    		}
    	}
    	// Saves only the packages that passed the supplier check; the list can be empty.
    	PdsCommonUtils.saveDynamicObjects(pacakgeList);
	}
	
	public static boolean isAllSupplierOpen(long projectId,long packageId,String openType) {
		QFilter qfilter = new QFilter("billid", "=", projectId);
		// A packageId of zero or less checks all suppliers of the project.
		if(packageId > 0) {
		    qfilter.and("package", "=", packageId);
		}
		// Counts only tender suppliers that are not discarded and whose isaptitude is not "2".
		addSupplierOpenFilter(qfilter, true);
		if("isallopen".equals(openType)) {
			qfilter.and(new QFilter("istecopen","=","0").or(new QFilter("isbizopen","=","0")));
		}else {
			// Any other openType is used directly as the field name on src_supplieropen, so it
			// must be one of its flag fields.
			qfilter.and(openType, "=", "0");
		}
		// True when no unopened row matches, which includes a package with no supplier rows at
		// all.
		return !QueryServiceHelper.exists("src_supplieropen", qfilter.toArray());
	}
	
	/**
	 * 修改技术标开标状态
	 * @param obj
	 */
	public static void updateTecOpenStatus(DynamicObject obj) {
		// Sets the flag, time and current user only in memory; the caller must save the object.
		obj.set("istecopen", "1");
		obj.set("tecopendate", TimeServiceHelper.now());
		obj.set("tecopenuser", RequestContext.get().getCurrUserId());
	}
	
	/**
	 * 修改商务标开标状态
	 * @param obj
	 */
	public static void updateBizOpenStatus(DynamicObject obj) {
		obj.set("isbizopen", "1");
		obj.set("bizopendate", TimeServiceHelper.now());
		obj.set("bizopenuser", RequestContext.get().getCurrUserId());
	}
	
	/**
	 * 修改资质标开标状态
	 * @param obj
	 */
	public static void updateAptOpenStatus(DynamicObject obj) {
		obj.set("isaptopen", "1");
		obj.set("aptopendate", TimeServiceHelper.now());
		obj.set("aptopenuser", RequestContext.get().getCurrUserId());
	}
	
	/**
	 * 保存供应商开标信息
	 * @param view 一定记得传
	 */
	public static void saveSupOpenData(IFormView view) {
		// Passes a null bill, so the view is required.
		saveSupOpenData(view, null);
	}
	
	
	/**
	 * 保存供应商开标信息
	 * @param billObj 一定记得传
	 */
	public static void saveSupOpenData(DynamicObject billObj) {
		// Passes a null view, so the bill must carry its project in projectf7.
		saveSupOpenData(null, billObj);
	}
	
	
	/**
	 * 保存供应商开标信息
	 * @param view
	 */
	public static void saveSupOpenData(IFormView view,DynamicObject billObj) {
		TXHandle h = TX.required();
		try {
			doSaveSupOpenData(view, billObj);
		} catch (Exception e) {
			h.markRollback();
			throw new KDBizException(ExceptionUtil.getStackTrace(e));
		}finally {
			h.close();
		}
	}
	
	public static void doSaveSupOpenData(IFormView view,DynamicObject billObj) {
		// With no view the project comes from billObj's projectf7, otherwise from the view's data
		// entity; at least one of the two must be non-null.
		DynamicObject projectObj = null == view?billObj.getDynamicObject("projectf7"):view.getModel().getDataEntity();
		long sourceFlowId = SrmCommonUtil.getPkValue(projectObj.getDynamicObject("srctype"));
		boolean isOpenBySupplier = ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById(
				"pds_flowconfig", sourceFlowId, "isopenbysupplier", false,SrmCommonUtil.getPkValue(projectObj)));
		//非供应商自行开标，全量保存开标卡片数据
		if(!isOpenBySupplier) {
			// Without supplier self-open, the open card page whose page id was cached under
			// src_bidopen_open is saved in full; nothing is saved when there is no view, no cached
			// id or no such page.
			String compPageId = null == view?null:SrcAppCache.get("src_bidopen_open", String.class, view);
			IFormView compView = null == compPageId?null:view.getView(compPageId);
			if(!Objects.isNull(compView) && null != compView.getModel()) {
				PdsCommonUtils.saveDynamicObjects(compView.getModel().getDataEntity(true));
			}
		}else {
			// With a view, billObj is replaced by the supplier-open card's data entity and saved
			// first; without a view the given billObj is passed on unchanged.
			if(null != view) {
				String compPageId = SrcAppCache.get("src_supplier_open", String.class, view);
				IFormView compView = view.getView(compPageId);
				if(Objects.isNull(compView)) {
					return;
				}
				
				billObj = compView.getModel().getDataEntity(true);
			    //卡片全量保存
				PdsCommonUtils.saveDynamicObjects(billObj);
			}
			
			// Each SrcBidOpenSaveSupOpenData handler then receives that bill object.
			List<SrcBidOpenSaveSupOpenData> handlers = ExtPluginFactory.getInstance().getExtPluginInstancesSingle(
					SrcBidOpenSaveSupOpenData.class.getSimpleName(), SrcBidOpenSaveSupOpenData.class.getName());
			for (SrcBidOpenSaveSupOpenData handler : handlers) {
				handler.saveSupOpenData(billObj);
			}
		}
	}
	
	/**
	 * 获取下一个开标排名（当前最大排名加一，没有排名时为1）
	 */
	public static long getMaxOpenRank(long projectId) {
		// Rows are sorted by rank ascending and the last one plus one is returned; e.g. ranks 1,
		// 2, 5 give 6, and no ranked rows give 1.
		QFilter qfilter = new QFilter("billid", "=", projectId);
		qfilter.and("rank", ">", 0);
		DynamicObjectCollection rows = QueryServiceHelper.query("src_bidopensupplier", "rank", qfilter.toArray(), "rank");
		if(rows.size() == 0) {
			return 1L;
		}
		return rows.get(rows.size()-1).getInt("rank")+1L;
	}
	
	/**
	 * 添加供应商开标报价的过滤条件
	 * @param qfilters
	 * @param isTender
	 */
	public static void addSupplierOpenFilter(QFilter qfilters,boolean isTender) {
		// The tender filter is optional; discarded suppliers and isaptitude "2" are always
		// excluded.
		if(isTender) {
			//只取参投的供应商
			qfilters.and("istender", "=", "1");
		}
		qfilters.and("isdiscard", "=", "0");
		qfilters.and("isaptitude", "!=", "2");
	}
	
	/**
	 * 获取供应商隐藏状态
	 * @param projectId
	 * @return
	 */
	public static boolean isHideSupplierName(IFormView view,long projectId) {
		SrcBidOpenContext context = new SrcBidOpenContext();
		context.setView(view);
		context.setProjectId(projectId);
		//初始化是否隐藏都为否
		context.setHideSupplierName(false);
		List<ISrcBidOpenHandler> handlers = ExtPluginFactory.getInstance().getExtPluginInstancesSingle(SrcBidOpenHideSupplierName.class.getSimpleName(),
				SrcBidOpenHideSupplierName.class.getName());
		for(ISrcBidOpenHandler handler : handlers){
			handler.process(context);
		}
		return context.isHideSupplierName();
	}
	
	/**
	 * 设置供应商隐藏状态
	 * @param projectId
	 */
	public static void hideSupplierName(IFormView view,long projectId) {
		boolean isHideSupplierName = isHideSupplierName(view, projectId);
		// Exactly one group is always hidden: supplier, name and number when hiding, otherwise the
		// supplier code field.
		if (isHideSupplierName) {
			//隐藏供应商、供应商名称和供应商编号
			view.setVisible(false, "supplier","suppliername","suppliernumber");
		} else {
			view.setVisible(false, "suppliercode");
		}
	}
	
	/**
	 * 根据开标类型执行自动开标或自动关闭开标
	 * @param entityName 项目实体
	 * @param projectId 项目id
	 * @param openType 开标类型
	 * @return
	 */
	public static ExtPluginContext autoOpenByOpenType(String entityName,long projectId,String openType,Set<Long> packageIds) {
		ExtPluginContext context = new ExtPluginContext();
		// The loaded project is both the project and the bill on the context, and the open type
		// travels as the operation key; the returned context carries what the plugin wrote.
		DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(projectId, entityName);
		context.setProjectObj(projectObj);
		context.setProjectId(projectId);
		context.setBillObj(projectObj);
		context.setBillId(projectId);
		context.setOperationKey(openType);
		context.setPackageIds(packageIds);
		ExtPluginFactory.executeExtplugin(SrcBidAutoOpenByOpenType.class.getSimpleName(), context, false, SrcBidAutoOpenByOpenType.class.getName());
		return context;
	}
	
	/**
	 * 设置采购清单字段控制显示
	 * @param entryEntityName
	 * @param purlistField
	 * @param projectObj
	 */
	public static void setPurlistFieldVisible(IFormView view,String entryEntityName,String purlistField,DynamicObject projectObj) {
		// A null project hides the field; otherwise it is shown when either purchase-list push
		// parameter of the source flow is true.
		if(null == projectObj) {
			view.setVisible(false, purlistField);
		}else {
			long sourceFlowId = projectObj.getLong("srctype.id");
			boolean isPushTecByPurlist = ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById(
					"pds_flowconfig", sourceFlowId, "isPushTecScoreTaskByPurlist", false,SrmCommonUtil.getPkValue(projectObj)));
			boolean isPushBizByPurlist = ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById(
					"pds_flowconfig", sourceFlowId, "isPushBizScoreTaskByPurlist", false,SrmCommonUtil.getPkValue(projectObj)));
			if(!isPushTecByPurlist && !isPushBizByPurlist) {
				view.setVisible(false, purlistField);
			}else {
				view.setVisible(true, purlistField);
			}
		}
	}
	
	/**
	 * 获取开标申请单数据
	 * @param srcBillObj
	 * @param operateKey
	 */
	public static DynamicObject getBidOpenApplyObj(DynamicObject srcBillObj,String operateKey) {
		// Matches by project pk, source bill entity name and operate key as open type; queryOne
		// returns null when no apply exists.
		QFilter qfilters = new QFilter("project", "=", SrmCommonUtil.getPkValue(srcBillObj));
		qfilters.and("srcbilltype","=",srcBillObj.getDataEntityType().getName());
		qfilters.and("opentype", "=", operateKey);
		String selectFields = "id,"+DynamicObjectUtil.getSelectfields("src_bidopenapply", false);
		return QueryServiceHelper.queryOne("src_bidopenapply", selectFields, qfilters.toArray());
	}
	
	/**
	 * 创建申请单
	 * @param srcBillObj
	 * @param operationKey
	 * @param paramMap
	 * @return
	 */
	public static DynamicObject createBidOpenApplyObj(DynamicObject srcBillObj,String operationKey,Map<Object,Object> paramMap) {
		ExtPluginContext context = new ExtPluginContext();
		context.setBillObj(srcBillObj);
		context.setEntityId(srcBillObj.getDataEntityType().getName());
		// Bills in the not-project list hold the project in their "project" field; any other bill
		// is treated as the project itself.
		if(PdsCommonUtils.getNotProjectBill().contains(context.getEntityId())) {
			context.setProjectObj(srcBillObj.getDynamicObject("project"));
		}else {
			context.setProjectObj(srcBillObj);
		}
		context.setProjectId(SrmCommonUtil.getPkValue(context.getProjectObj()));
		context.setOperationKey(operationKey);
		context.setParamMap(paramMap);
		DynamicObject targetObj = BusinessDataServiceHelper.newDynamicObject("src_bidopenapply");
		context.setTargetObj(targetObj);
		// Plugins fill the target object; the returned value is whatever target the context holds
		// afterwards.
		ExtPluginFactory.executeExtplugin(ISrcCreateBidOpenApply.class.getSimpleName(), context, true);
		return context.getTargetObj();
	}
	
	/**
	 * 获取开标控制类型
	 * @return
	 */
	public static String getOpenControlType(DynamicObject srcBillObj,String opentype) {
		long sourceFlowId = SrmCommonUtil.getPkValue(srcBillObj.getDynamicObject("srctype"));
		// Defaults to "1" (direct open) when the parameter is unset.
		String openControlType = PdsCommonUtils.object2String(ExtParameterUtils.getExtParameterValueById("pds_flowconfig", 
				sourceFlowId, "bidOpenControlType","1",SrmCommonUtil.getPkValue(srcBillObj)),"1");
		// "2" or "3" becomes "1" only when an apply exists and its billstatus equals the AUDIT
		// value; a saved or submitted apply keeps the original type.
		if("2".equals(openControlType) || "3".equals(openControlType)) {
			//直接开标的不需要判断申请单是否存在
			DynamicObject applyObj = getBidOpenApplyObj(srcBillObj,opentype);
			if(null != applyObj && BillStatusEnum.AUDIT.getVal().equals(applyObj.getString("billstatus"))) {
				//申请单的数据是否已经存在:存在已审核的，就变成直接开标
				return "1";
			}
		}
		return openControlType;
	}
	
	/**
	 * 是否进行开标设置
	 * @param billObj
	 * @param opKey
	 * @return
	 */
	public static boolean isBidOpenConfig(DynamicObject billObj,String opKey) {
		//资审与邀标各有一个开标设置控件
		List<String> compKeys = TemplateUtil.getAllCompKeyListByTplEntry(billObj);
		boolean isBidOpenConfig = false;
		// publish and aptopen check src_aptitudeconfig; allopen checks src_aptitudeconfig2 on
		// src_aptitudeaudit2 and src_bidopen_config elsewhere; tecopen and bizopen check
		// src_bidopen_config; any other key returns false.
		switch(opKey) {
		    case "publish":
		    case "aptopen":
		    	isBidOpenConfig = compKeys.contains("src_aptitudeconfig");
		    	break;
		    case "allopen":
		    	if("src_aptitudeaudit2".equals(billObj.getDataEntityType().getName())) {
		    		isBidOpenConfig = compKeys.contains("src_aptitudeconfig2");
		    	}else {
		    		isBidOpenConfig = compKeys.contains("src_bidopen_config");
		    	}
		    	break;
		    case "tecopen":
		    case "bizopen":
		    	isBidOpenConfig = compKeys.contains("src_bidopen_config");
		    	break;
		    default:break;
		}
		return isBidOpenConfig;
	}
}
