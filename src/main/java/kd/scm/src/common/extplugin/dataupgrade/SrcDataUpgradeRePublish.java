/*
 * Re-runs publishing for the audited project chosen on the form. It creates quote and tender bills
 * for the project's auto-publish subsets and creates payment entries. Then it rebuilds bid
 * document components on each tender bill of the project. The components are cloned from the
 * project's bid document source data, with one copy per tender bill and component key. Success is
 * reported when any component was written, or when a tender or quote bill of the project was
 * created since the run began.
 */
package kd.scm.src.common.extplugin.dataupgrade;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.feemanage.FeeManageUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.util.SrcBidCompTplUtil;
import kd.scm.src.common.util.SrcQuoteUtil;
import kd.scm.src.common.util.SrcTenderUtil;

public class SrcDataUpgradeRePublish implements IExtPluginHandler {
	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		// The form's project field must be filled before anything runs.
		if(null == context.getView().getModel().getDataEntity().getDynamicObject("project")) {
			context.getView().showTipNotification(ResManager.loadKDString("寻源项目不能为空，请选择“寻源项目”。", "SrcDataUpgradeRePublish_4", "scm-src-common"));
			return;
		}
		// Only a project whose billstatus equals the audit value may be republished.
		if(!BillStatusEnum.AUDIT.getVal().equals(context.getView().getModel().getDataEntity().getDynamicObject("project").getString("billstatus"))) {
			context.getView().showTipNotification(ResManager.loadKDString("该寻源项目的状态不是审核状态，不能重新发标。", "SrcDataUpgradeRePublish_1", "scm-src-common"));
			return;
		}
		// Taken before any bill is created. The exists checks below look for bills created at or
		// after this time to tell whether this run produced any.
		Date billDate = TimeServiceHelper.now(); 
		long projectId = SrmCommonUtil.getPkValue(context.getView().getModel().getDataEntity().getDynamicObject("project"));
		DynamicObject[] objs = PdsCommonUtils.loadBillObjsByIdSet("src_project",
				PdsCommonUtils.buildSet(projectId));
		// The subsets picked from autoPublishObj go to quote creation alone, tender creation
		// alone, or both.
		DynamicObject[] autoPublishObj = SrcBidCompTplUtil.getAutoPublishObjs(objs);

		DynamicObject[] onlyCreateQuoObjs = SrcBidCompTplUtil.getOnlyCreateQuoObjs(autoPublishObj);
		SrcQuoteUtil.createQuoteBill(onlyCreateQuoObjs, null);

		DynamicObject[] onlyCreateTenderObjs = SrcBidCompTplUtil.getOnlyCreateTenderObjs(autoPublishObj);
		SrcTenderUtil.createTenderBill(onlyCreateTenderObjs, true, null);

		DynamicObject[] allCreateObjs = SrcBidCompTplUtil.getAllCreateObjs(autoPublishObj);
		// The group needing both bills is created only when it is not empty.
		if (allCreateObjs.length > 0) {
			SrcQuoteUtil.createQuoteBill(allCreateObjs, null);
			SrcTenderUtil.createTenderBill(allCreateObjs, false, null);
		}
		//生成付款条款明细条目
		FeeManageUtils.createPaymentEntry(projectId);
		//重新生成标书组件
		boolean bidDocCompCreated = reCreateBidDocComp(projectId); 
		QFilter qfilter = new QFilter("project","=", projectId);
		qfilter.and("createtime", ">=", billDate);
		// Success when components were written, or when either bill type has a row for this
		// project created at or after billDate.
		if (bidDocCompCreated || QueryServiceHelper.exists("tnd_tenderbill", qfilter.toArray()) || QueryServiceHelper.exists("tnd_quotebill", qfilter.toArray())){
			context.getView().showTipNotification(ResManager.loadKDString("重新发标成功。", "SrcDataUpgradeRePublish_2", "scm-src-common"));
		}else {
			context.getView().showTipNotification(ResManager.loadKDString("没有需要重新发标的数据。", "SrcDataUpgradeRePublish_3", "scm-src-common"));
		}
	}
	
	/**
	 * 重新创建标书组件
	 * @param projectId 寻源项目ID
	 * @return 是否创建了组件数据
	 */
	private boolean reCreateBidDocComp(long projectId) {
		// Becomes true once any component is created or refilled. It stays false when every tender
		// bill already has filled components.
		boolean created = false;
		QFilter projectFilter = new QFilter("project", "=", projectId);
		DynamicObject[] tenderBills = BusinessDataServiceHelper.load(
				"tnd_tenderbill",
				"id,project,supplier,suppliertype",
				new QFilter[] { projectFilter });
		// With no tender bills there is nothing to attach components to.
		if (tenderBills == null || tenderBills.length == 0) {
			return false;
		}
		// A one-element array lets loadBidDocSourceData hand back the issplitdoc flag alongside
		// its map.
		boolean[] isSplitDocHolder = new boolean[]{false};
		Map<String, DynamicObject> bidDocSourceMap = loadBidDocSourceData(projectId, isSplitDocHolder);
		if (bidDocSourceMap.isEmpty()) {
			return false;
		}
		boolean isSplitDoc = isSplitDocHolder[0];
		// 收集所有标书Id，批量查询已存在的标书组件
		List<Long> tenderBillIds = new ArrayList<>(tenderBills.length);
		for (DynamicObject tenderBill : tenderBills) {
			tenderBillIds.add(SrmCommonUtil.getPkValue(tenderBill));
		}
		// 批量查询已存在的标书组件数据，返回Map：key=tenderBillId_compKey，value=组件DynamicObject
		Map<String, DynamicObject> existCompMap = getExistBidDocCompMap(tenderBillIds, bidDocSourceMap.keySet());
		for (DynamicObject tenderBill : tenderBills) {
			DynamicObject supplierObj = tenderBill.getDynamicObject("supplier");
			// A tender bill with no supplier gives 0, which is written into each copied entry's
			// supplier.
			long supplierId = (supplierObj != null) ? SrmCommonUtil.getPkValue(supplierObj) : 0L;
			for (Map.Entry<String, DynamicObject> entry : bidDocSourceMap.entrySet()) {
				String compKey = entry.getKey();
				DynamicObject sourceComp = entry.getValue();
				if (sourceComp == null) {
					continue;
				}
				// Built in the same form as the keys of getExistBidDocCompMap: tender bill id,
				// underscore, compKey, for example "1001_src_biddoc_tnd".
				String existKey = tenderBill.getPkValue() + "_" + compKey;
				DynamicObject existComp = existCompMap.get(existKey);
				if (existComp != null) {
					DynamicObjectCollection existCols = existComp.getDynamicObjectCollection("entryentity");
					// An existing component that has entries is left as it is. Only empty ones are
					// refilled, so running again does not duplicate entries.
					if (existCols != null && existCols.size() > 0) {
						continue;
					}
					repopulateBidDocCompEntries(existComp, compKey, sourceComp, isSplitDoc, supplierId);
					created = true;
				} else {
					createBidDocCompForTenderBill(tenderBill, compKey, sourceComp, isSplitDoc, supplierId);
					created = true;
				}
			}
		}
		return created;
	}

	/**
	 * 批量查询已存在的标书组件数据
	 * @param tenderBillIds 标书Id列表
	 * @param compKeys 组件Key集合
	 * @return key=tenderBillId_compKey，value=已存在的组件DynamicObject
	 */
	private Map<String, DynamicObject> getExistBidDocCompMap(List<Long> tenderBillIds, Set<String> compKeys) {
		Map<String, DynamicObject> result = new HashMap<>();
		if (tenderBillIds.isEmpty()) {
			return result;
		}
		List<String> tenderBillIdStrs = new ArrayList<>(tenderBillIds.size());
		for (Long id : tenderBillIds) {
			tenderBillIdStrs.add(String.valueOf(id));
		}
		// Collects ids across all compKeys, so a component found under one key is not loaded again
		// under another.
		Set<Long> allCompIds = new HashSet<>(tenderBillIds.size());
		for (String compKey : compKeys) {
			// Tender bill ids are matched against parentid as strings.
			QFilter parentFilter = new QFilter("parentid", "in", tenderBillIdStrs);
			parentFilter.and("entitykey", "=", compKey);
			// 第一次查询：只查ID和parentid
			DynamicObjectCollection idRows = QueryServiceHelper.query(
					compKey, "id,parentid", new QFilter[]{parentFilter});
			// No components of this key exist for any tender bill, so there is nothing to load.
			if (idRows == null || idRows.isEmpty()) {
				continue;
			}
			Set<Long> compIds = new HashSet<>(idRows.size());
			for (DynamicObject row : idRows) {
				Long id = row.getLong("id");
				// add returns false for an id already taken, which keeps it out of this key's
				// load.
				if (allCompIds.add(id)) {
					compIds.add(id);
				}
			}
			// 第二次查询：按ID批量加载完整组件数据
			DynamicObject[] comps = BusinessDataServiceHelper.load(
					compIds.toArray(new Object[0]),
					BusinessDataServiceHelper.newDynamicObject(compKey).getDynamicObjectType());
			for (DynamicObject comp : comps) {
				if (comp != null) {
					// If one tender bill has several components of a key, the one loaded last
					// replaces the others in the map.
					String key = comp.getString("parentid") + "_" + compKey;
					result.put(key, comp);
				}
			}
		}
		return result;
	}

	/**
	 * 加载标书组件的源数据（从src_biddoc、src_project、src_bidpublish中查找，取到数据即停止），一次性查出所有组件
	 * @param projectId 项目Id
	 * @param isSplitDocHolder 是否拆分文件的引用传递
	 * @return key=compKey（src_biddoc_tnd/src_biddoc_src），value=组件DynamicObject
	 */
	private Map<String, DynamicObject> loadBidDocSourceData(long projectId, boolean[] isSplitDocHolder) {
		Map<String, DynamicObject> result = new HashMap<>(4);
		Set<String> entityKeysSet = new HashSet<>(4);
		entityKeysSet.add("src_biddoc");
		entityKeysSet.add("src_project");
		entityKeysSet.add("src_bidpublish");

		// Stops at the first entity that yields any component, so the remaining entities are not
		// queried. The holder is rewritten by each entity that has a row, so it keeps the flag of
		// the last entity read.
		for (String entityKey : entityKeysSet) {
			loadBidDocFromEntity(entityKey, projectId, result, isSplitDocHolder);
			if (!result.isEmpty()) {
				break;
			}
		}

		return result;
	}

	private void loadBidDocFromEntity(String entityKey, long projectId, Map<String, DynamicObject> result, boolean[] isSplitDocHolder) {
		// All three entities are looked up by the project id itself.
		QFilter idFilter = new QFilter("id", "=", projectId);

		String selectFields = "id,template,issplitdoc,tplentry.tmp_template,tplentry.tmp_component,tplentry.tmp_bizobject";
		DynamicObject[] objs = BusinessDataServiceHelper.load(entityKey, selectFields, new QFilter[]{ idFilter });
		if (objs == null || objs.length == 0) {
			return;
		}

		DynamicObject obj = objs[0];
		// Only the two bid document keys found in the template entries are used; other component
		// keys are ignored.
		List<String> compKeyList = TemplateUtil.getCompKeyListByTplEntry(obj);
		boolean isSplitDoc = obj.getBoolean("issplitdoc");
		isSplitDocHolder[0] = isSplitDoc;

		for (String compKey : compKeyList) {
			if ("src_biddoc_tnd".equals(compKey)) {
				// The tender-side component is taken from the source only for a split document.
				// Otherwise it comes from the fallback below.
				if (isSplitDoc) {
					DynamicObject compObj = TemplateUtil.getCompData(obj, "src_biddoc_tnd");
					if (compObj != null) {
						result.put(compKey, compObj);
					}
				}
			} else if ("src_biddoc_src".equals(compKey)) {
				DynamicObject compObj = TemplateUtil.getCompData(obj, "src_biddoc_src");
				if (compObj != null) {
					result.put(compKey, compObj);
				}
			}
		}

		DynamicObject srcDocObj = result.get("src_biddoc_src");
		// Fallback: the source-side component is reused for the tender-side key. Both keys are
		// then built from the same data.
		if (null == result.get("src_biddoc_tnd") && null != srcDocObj) {
			result.put("src_biddoc_tnd", srcDocObj);
		}
	}

	/**
	 * 为一条标书数据创建标书组件
	 * @param tenderBill 标书数据
	 * @param compKey 组件Key
	 * @param sourceComp 源组件数据
	 * @param isSplitDoc 是否分包文件
	 * @param supplierId 供应商Id
	 */
	private void createBidDocCompForTenderBill(DynamicObject tenderBill,
											   String compKey, DynamicObject sourceComp,
											   boolean isSplitDoc, long supplierId) {
		// The copy is tied to the tender bill by its parentid, entitykey and pentitykey before it
		// is saved.
		DynamicObject newCompData = (DynamicObject) OrmUtils.clone(sourceComp, false, true);
		newCompData.set("parentid", tenderBill.getPkValue());
		newCompData.set("entitykey", compKey);
		newCompData.set("pentitykey", tenderBill.getDynamicObjectType().getName());
		newCompData.set("origin", "2");

		DynamicObjectCollection newCols = newCompData.getDynamicObjectCollection("entryentity");
		// Cloned entries are dropped so that every row is rebuilt by fillBidDocCompEntries with
		// the tender bill's supplier.
		newCols.clear();

		fillBidDocCompEntries(newCols, sourceComp, compKey, isSplitDoc, supplierId);

		// Each new component is saved in its own call.
		SaveServiceHelper.save(new DynamicObject[]{ newCompData });
	}

	/**
	 * 重新创建标书组件，先删除已存在的数据（不删除组件数据，只删除entryentity的行）
	 * @param existComp 已存在的组件数据
	 * @param compKey 组件Key
	 * @param sourceComp 源组件数据
	 * @param isSplitDoc 是否分包文件
	 * @param supplierId 供应商Id
	 */
	private void repopulateBidDocCompEntries(DynamicObject existComp, String compKey,
											 DynamicObject sourceComp,
											 boolean isSplitDoc, long supplierId) {
		DynamicObjectCollection existCols = existComp.getDynamicObjectCollection("entryentity");
		// The caller reaches this only when the collection is empty, so the clear removes no rows
		// here.
		existCols.clear();

		fillBidDocCompEntries(existCols, sourceComp, compKey, isSplitDoc, supplierId);

		SaveServiceHelper.save(new DynamicObject[]{ existComp });
	}

	/**
	 * 填充标书组件的条目明细（供createBidDocCompForTenderBill和repopulateBidDocCompEntries共用）
	 * @param targetCols 目标条目集合
	 * @param sourceComp 源组件数据
	 * @param compKey 组件Key
	 * @param isSplitDoc 是否分包文件
	 * @param supplierId 供应商Id
	 */
	private void fillBidDocCompEntries(DynamicObjectCollection targetCols,
									   DynamicObject sourceComp, String compKey,
									   boolean isSplitDoc, long supplierId) {
		DynamicObjectCollection sourceCols = sourceComp.getDynamicObjectCollection("entryentity");
		// With an empty source the target stays empty. The caller still saves it and counts it as
		// created.
		if (sourceCols == null || sourceCols.isEmpty()) {
			return;
		}
		// The property check is done on the first row's type and applied to every row.
		boolean hasSrcEntryId = sourceCols.get(0).getDataEntityType().getProperties().get("srcentryid") != null;
		boolean isTndComp = "src_biddoc_tnd".equals(compKey);
		for (DynamicObject col : sourceCols) {
			DynamicObject newCol = (DynamicObject) OrmUtils.clone(col, true, true);
			// Every copied row gets the tender bill's supplier and billtype "2".
			newCol.set("supplier", supplierId);
			newCol.set("billtype", "2");
			if (isTndComp) {
				// For the tender-side component each copy loses its bid attachment and pack note.
				// packfilename is kept only for a split document.
				newCol.set("bidattach", null);
				newCol.set("packnote", "");
				if (!isSplitDoc) {
					newCol.set("packfilename", null);
				}
			}
			if (hasSrcEntryId) {
				// Links each copy back to the primary key of the source row it came from.
				newCol.set("srcentryid", col.getPkValue());
			}
			targetCols.add(newCol);
		}
	}
	
}
