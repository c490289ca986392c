/*
 * Static helpers for the expert-data change bill (src_myexpertchg). They find or create a change
 * bill for an expert and open it in a new main tab, diff that bill against its source expert
 * record, and run post-operation steps such as auto-audit and deleting saved bills. Most of the
 * work is handed to extension handlers through ExtPluginFactory, with an ExtPluginContext carrying
 * inputs in and results out. The create handler leaves the new bill in billObj, the object and
 * entry compare handlers leave rows in attachList, and the value comparer leaves a map under
 * paramMap2 key "result". The compare helpers overwrite sourceObj, targetObj, billProperties and
 * resultMap on the context they are given, so a caller reusing one context must read each result
 * before the next call.
 */
package kd.scm.src.common.expertchange;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsMetadataUtil;

/**
 * 专家变更common层工具类
 */
public class SrcExpertChangeUtils {

	/**
	 * 对前端打开变更页面的加工
	 * 
	 * @param view
	 * @param args
	 */
	public static void createOrOpenChangeBill(IFormView view, AfterDoOperationEventArgs args) {

		// 获取用户对应的审核状态的专家
		QFilter expertfilter = getExpertFilterByCurrentUser(PdsCommonUtils.buildSet(new String[]{BillStatusEnum.AUDIT.getVal()}));
		// Only an expert whose user is the current login user and whose status is audited
		// qualifies; when no such expert exists, nothing is opened.
		DynamicObject expertObj = QueryServiceHelper.queryOne("src_expert", "id", expertfilter.toArray());
		if (null == expertObj) {
			return;
		}

		// 判断有没有未审核通过的变更
		long expertId = expertObj.getLong("id");
		// Reusing a pending bill in saved or submitted state stops an expert from holding two open
		// change bills at once.
		DynamicObject existChgObj = getExistingUnApprovedChangeBill(expertId);
		// 如果有则打开单据，没有则新建单据并打开
		if (null != existChgObj) {
			long billId = existChgObj.getLong("id");
			OpenFormUtils.openBillPage(view, "src_myexpertchg", billId, BillOperationStatus.EDIT, ShowType.MainNewTabPage, null, null);
			return;
		}

		// 新建单据并打开
		DynamicObject chgObj = createChangeBill(expertId, args);
		// The returned bill is whatever the create handler put into the context's billObj; null
		// means no bill was made, so no page is opened.
		if (null == chgObj) {
			return;
		}

		long billId = chgObj.getLong("id");
		OpenFormUtils.openBillPage(view, "src_myexpertchg", billId, BillOperationStatus.EDIT, ShowType.MainNewTabPage, null, null);
	}

	/**
	 * 生成一张变更单
	 * 
	 * @param expertId
	 * @return
	 */
	public static DynamicObject createChangeBill(long expertId, AfterDoOperationEventArgs args) {

		ExtPluginContext context = new ExtPluginContext();
		// The expert id travels in the context's billId slot, which the create handler reads as
		// its source record.
		context.setBillId(expertId);

		// The handler is looked up by the simple name of SrcExpertChangeCreate, with its full
		// class name also supplied, and it must store the created bill in the context for the
		// return below.
		ExtPluginFactory.executeExtplugin(SrcExpertChangeCreate.class.getSimpleName(), context, true,
				SrcExpertChangeCreate.class.getName());

		return context.getBillObj();
	}

	/**
	 * 生成一张变更单
	 * 
	 * @param expertId
	 * @return
	 */
	public static DynamicObject createChangeBillByPur(long expertId) {

		ExtPluginContext context = new ExtPluginContext();
		context.setBillId(expertId);
		// The only difference from createChangeBill is isselfhelp=false in paramMap, which marks a
		// change started from the purchaser side rather than by the expert.
		context.getParamMap().put("isselfhelp", false);

		ExtPluginFactory.executeExtplugin(SrcExpertChangeCreate.class.getSimpleName(), context, true,
				SrcExpertChangeCreate.class.getName());

		return context.getBillObj();
	}

	/**
	 * 采购方发起专家资料变更，打开专家资料变更单
	 */
	public static void openChangeBillByPur(IFormView view, long expertId) {

		// 判断有没有未审核通过的变更
		DynamicObject existChgObj = getExistingUnApprovedChangeBill(expertId);
		// 如果有则打开单据，没有则新建单据并打开
		if (null != existChgObj) {
			long billId = existChgObj.getLong("id");
			// Unlike createOrOpenChangeBill, the page parameters are built here with a localized
			// caption; the same setup repeats below for a newly created bill.
			BillShowParameter bsp = new BillShowParameter();
			bsp.setFormId("src_myexpertchg");
			bsp.setPkId(billId);
			bsp.setBillStatus(BillOperationStatus.EDIT);
			bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			bsp.setCaption(ResManager.loadKDString("专家资料变更", "SrcExpertChangeUtils_1", "scm-src-common", new Object[0]));
			view.showForm(bsp);
			return;
		}

		// 新建单据并打开
		DynamicObject chgObj = createChangeBillByPur(expertId);
		if (null == chgObj) {
			return;
		}

		long billId = chgObj.getLong("id");
		BillShowParameter bsp = new BillShowParameter();
		bsp.setFormId("src_myexpertchg");
		bsp.setPkId(billId);
		bsp.setBillStatus(BillOperationStatus.EDIT);
		bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		bsp.setCaption(ResManager.loadKDString("专家资料变更", "SrcExpertChangeUtils_1", "scm-src-common", new Object[0]));
		view.showForm(bsp);
	}

	/**
	 * 根据专家id获得未被审核通过的专家资料变更
	 * 
	 * @param expertId
	 * @return
	 */
	public static DynamicObject getExistingUnApprovedChangeBill(long expertId) {

		// Only bills in saved or submitted state count as pending; a bill in any other status,
		// such as audited, does not block a new change.
		QFilter chgFilter = new QFilter("expert.id", "=", expertId)
				.and("status", "in", PdsCommonUtils.buildSet(new String[]{BillStatusEnum.SAVE.getVal(),
						BillStatusEnum.SUBMIT.getVal()}));
		return QueryServiceHelper.queryOne("src_myexpertchg", "id", chgFilter.toArray());
	}

	/**
	 * 比较变更单和源单的数据差异，并生成变更单记录的差异行
	 * 
	 * @param view
	 * @param args
	 */
	public static void createChangeEntry(IFormView view, BeforeDoOperationEventArgs args) {

		// Gathers everything the SrcExpertChangeDataDiff handler needs in one context: the view
		// and operation args, the expert's entry keys, the change bill being edited, and, in the
		// projectObj slot, the expert source record.
		ExtPluginContext context = new ExtPluginContext();
		context.setView(view);
		context.setBeforeDoOperationEventArgs(args);

		// 获取专家单据中指定控件类型的分录标识
		List<String> entryKeys = PdsMetadataUtil.getEntityKey_namesByControlType("src_expert", "entryap");
		// Entry keys come from src_expert metadata for controls of type entryap.
		context.setEntryKeys(entryKeys);
		context.setBillObj(view.getModel().getDataEntity(true));
		context.setBillId(SrmCommonUtil.getPkValue(view.getModel().getDataEntity()));
		// 查询源单
		DynamicObject expertObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(context.getBillObj().getLong("expert.id")), "src_expert");
		context.setProjectObj(expertObj);
		ExtPluginFactory.executeExtplugin(SrcExpertChangeDataDiff.class.getSimpleName(), context, true,
				SrcExpertChangeDataDiff.class.getName());
	}

	/**
	 * 获取单据包含的属性，并剔除排除字段
	 * 
	 * @param billObj
	 * @return
	 */
	public static List<String> getObjectProperties(DynamicObject billObj) {

		// Starts from every property of the bill, then removes whatever the
		// SrcExpertChangeExcludedFields handler placed in compKeys; with no excluded keys, the
		// full list is returned.
		List<String> properties = DynamicObjectUtil.getDynamicAllProperties(billObj);
		ExtPluginContext context = new ExtPluginContext();
		context.setBillObj(billObj);
		ExtPluginFactory.executeExtplugin(SrcExpertChangeExcludedFields.class.getSimpleName(), context, true,
				SrcExpertChangeExcludedFields.class.getName());
		if (null != context.getCompKeys() && 0 < context.getCompKeys().size()) {
			properties.removeAll((Collection) context.getCompKeys().stream().collect(Collectors.toList()));
		}
		return properties;
	}

	/**
	 * 获取单据体行包含的属性，并剔除id、序号等属性
	 * 
	 * @param row
	 * @return
	 */
	public static List<String> getEntryProperties(DynamicObject row) {

		List<String> properties = DynamicObjectUtil.getDynamicAllProperties(row);

		// 有些属性需要过滤
		properties.remove("id");
		properties.remove("fid");
		properties.remove("fseq");
		properties.remove("seq");

		return properties;
	}

	/**
	 * 比较单据头数据变化,并产生需要新增的变更记录
	 * 
	 * @param context
	 * @param oldObj 存储变更前单据对象
	 * @param newObj 存储变更后单据对象
	 * @param properties 需要匹配的目标变量
	 * @return
	 */
	public static List<Map<String, Object>> compareObjectDataDiff(ExtPluginContext context, DynamicObject oldObj,
																  DynamicObject newObj, List<String> properties, Map<String, String> proTypeMap) {
		// Writes the inputs onto the caller's context and overwrites what an earlier compare left
		// there; the handler's result rows are then read back from attachList.
		context.setSourceObj(oldObj);
		context.setTargetObj(newObj);
		context.setBillProperties(properties);
		context.setResultMap(proTypeMap);
		ExtPluginFactory.executeExtplugin(SrcExpertChangeObjectCompare.class.getSimpleName(), context, true,
				SrcExpertChangeObjectCompare.class.getName());
		return context.getAttachList();
	}

	/**
	 * 比较单据体数据变化,并产生需要新增的变更记录
	 * 
	 * @param context
	 * @param oldObj 存储变更前单据体行对象
	 * @param newObj 存储变更后单据体行对象
	 * @param properties 需要匹配的目标变量
	 * @return
	 */
	public static List<Map<String, Object>> compareEntryDataDiff(ExtPluginContext context, DynamicObject oldObj,
																 DynamicObject newObj, List<String> properties, Map<String, String> proTypeMap) {
		// Same flow as compareObjectDataDiff, but routed to the entry-row compare handler.
		context.setSourceObj(oldObj);
		context.setTargetObj(newObj);
		context.setBillProperties(properties);
		context.setResultMap(proTypeMap);
		ExtPluginFactory.executeExtplugin(SrcExpertChangeEntryCompare.class.getSimpleName(), context, true,
				SrcExpertChangeEntryCompare.class.getName());
		return context.getAttachList();
	}

	/**
	 * 比较指定字段是否有数据变化
	 * 
	 * @param context
	 * @param property 指定字段
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> compareFieldValueDiff(ExtPluginContext context, String property) {
		// The field name is passed in sourceType; SrcExpertChangeValueCompare first clears
		// "result" and sets it only on a difference, so null here means unchanged or not
		// comparable.
		context.setSourceType(property);
		ExtPluginFactory.executeExtplugin(SrcExpertChangeValueCompare.class.getSimpleName(), context, true,
				SrcExpertChangeValueCompare.class.getName());
		return (Map<String, Object>) context.getParamMap2().get("result");
	}

	/**
	 * 获得登陆用户对应专家的过滤条件
	 * 
	 * @param statusSet
	 * @return
	 */
	public static QFilter getExpertFilterByCurrentUser(Set<String> statusSet) {

		// Matches the current user's expert records whose status is in statusSet; the caller
		// chooses which statuses count.
		QFilter qfilter = new QFilter("user", "=", RequestContext.get().getCurrUserId());
		qfilter.and("status", "in", statusSet);
		return qfilter;
	}

	/**
	 * 未确认时，提交成功后自动审核
	 * 
	 * @param view
	 * @param args
	 */
	public static void autoAuditAfterSubmit(IFormView view, AfterDoOperationEventArgs args) {

		// 是否已确认
		boolean isConfirm = view.getModel().getDataEntity().getBoolean("isconfirm");
		// 已确认，直接跳过
		if (isConfirm) {
			// Confirmed bills are left as they are; only an unconfirmed bill is audited right
			// after its submit.
			return;
		}

		// A missing operation result counts as failure, so the audit runs only after a submit that
		// reported success.
		if (null != args.getOperationResult() && args.getOperationResult().isSuccess()) {
			PdsCommonUtils.doOperation(view.getModel().getDataEntity(), "audit");
		}
	}

	/**
	 * 删除变更单
	 * 
	 * @param view
	 * @param args
	 */
	public static void deleteChangeBill(IFormView view, AfterDoOperationEventArgs args) {

		if (null != args.getOperationResult() && args.getOperationResult().isSuccess()) {

			// 删除暂存状态的单据
			QFilter qfilter = new QFilter("id", "in", args.getOperationResult().getSuccessPkIds());
			// Deletes only bills that the operation reports as succeeded and that are still in
			// saved status; submitted or audited bills are kept.
			qfilter.and("status", "=", BillStatusEnum.SAVE.getVal());
			DeleteServiceHelper.delete(view.getEntityId(), qfilter.toArray());

			// The parent view is refreshed first and this form is closed afterwards.
			PdsCommonUtils.refreshParentView(view);
			view.close();
		}
	}
}
