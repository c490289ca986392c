/*
 * Confirms a bid opening in three stages. Inside a new transaction it opens the bid documents,
 * then the participant list unless this is an aptitude open. It then rewrites the open flags on
 * the opening component's package entries from rows serialized into the page cache. After the
 * transaction it updates package-level statuses, pushes scoring tasks when configured, and
 * recomputes overall project status and the synthesis score. The page cache keys tecfilter,
 * bizfilter, aptfilter, opkey and bizobject carry the state set up earlier by the page. packageIds
 * and pkg_supMap are filled by updateBidOpenStatus and read by the later stages.
 */
package kd.scm.src.common.bidopen.bidopencomm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SrcClarifyUtils;
import kd.scm.src.common.bidopen.ISrcBidOpenHandler;
import kd.scm.src.common.bidopen.SrcBidOpenContext;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;
import kd.scm.src.common.bidopen.SrcBidOpenUtils;
import kd.scm.src.common.score.SrcScoreFacade;
import kd.scm.src.common.util.SrcAptitudeUtils;
import kd.scm.src.common.util.SrcComponentUtil;

public class SrcBidOpenConfirmHandle implements ISrcBidOpenHandler {
	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcBidOpenContext context) {
		bidOpenHadle(context);
	}
	
	protected void bidOpenHadle(SrcBidOpenContext context) {
		BizLog.log("###SrcBidOpenConfirmHandle start bidOpenHadle");
		IFormView view = context.getView();
		boolean isNeedPushScoreTask = false;// 是否推送评标任务
		long projectId = PdsCommonUtils.object2Long(view.getModel().getDataEntity().getPkValue());
		Map<String, String> bidOpenNameMap = SrcBidOpenFacade.getBidOpenNameMap(view.getModel().getDataEntity());
		String bidopen_open = bidOpenNameMap.get("src_bidopen_open");
		String bidopenpackage = bidOpenNameMap.get("src_bidopenpackage");

		boolean isOpenBySupplier = false;// 是否按供应商开标
		// Supplier mode is chosen only when the project's open component is src_supplier_open;
		// every supplier-specific branch below depends on this flag.
		if(bidopen_open.equals("src_supplier_open")) {
			isOpenBySupplier = true;
		}
		
		// packageIds is filled only in supplier mode, and pkg_supMap only on an aptitude open;
		// both start empty for every other combination.
		Set<Long> packageIds = new HashSet<Long>(16);// 条件：按供应商开标时，该集合才有值
		Map<Long,Long> pkg_supMap = new HashMap<>(16);
		long sourceFlowId = SrmCommonUtil.getPkValue(view.getModel().getDataEntity().getDynamicObject("srctype"));
		//评标任务是否手动推送
		boolean isManualScoreTask = ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById("pds_flowconfig", sourceFlowId, "ismanualscoretask", false, SrmCommonUtil.getPkValue(view.getModel().getDataEntity())));
		
		boolean isOthOpenByBiz = ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById(
				"pds_flowconfig", sourceFlowId, "isOthOpenByBiz", Boolean.FALSE,
				SrmCommonUtil.getPkValue(context.getBillObj())));

		// 获取权限
		QFilter tecFilter = QFilter.fromSerializedString(view.getPageCache().get("tecfilter"));
		QFilter bizFilter = QFilter.fromSerializedString(view.getPageCache().get("bizfilter"));
		QFilter aptFilter = QFilter.fromSerializedString(view.getPageCache().get("aptfilter"));

		// 获取开标类型
		String opKey = view.getPageCache().get("opkey");
		Map<String, Object> resultMap = null;
		StringBuilder msgSb = new StringBuilder();

		// 事务开启范围：资质开标+参选供应商开标
		try (TXHandle h = TX.requiresNew()) {
			try {
				// 开商务、技术标
				resultMap = SrcBidOpenFacade.openBidDoc(opKey, tecFilter, bizFilter, aptFilter, isOthOpenByBiz);
				if (!(boolean) resultMap.get("succed")) {
					msgSb.append(String.format(
							ResManager.loadKDString("开标未成功，原因：%1$s。", "SrcBidOpenConfirmHandle_0", "scm-src-common", new Object[0]),
							resultMap.get("message")));
					throw new KDBizException(msgSb.toString());
				} 
				isNeedPushScoreTask = true;
				
				// An aptitude-only open leaves the participant list closed.
				if(!opKey.equals("aptopen")) {
					// 开参选商信息
					resultMap = SrcBidOpenFacade.openPurlist(bizFilter);
					if (!(boolean) resultMap.get("succed")) {
						msgSb.append(String.format(
								ResManager.loadKDString("开标未成功，原因：%1$s。", "SrcBidOpenConfirmHandle_0", "scm-src-common", new Object[0]),
								resultMap.get("message")));
						throw new KDBizException(msgSb.toString());
					}
				}
				
				updateBidOpenStatus(context, bidopen_open, bidopenpackage, isOpenBySupplier, packageIds, pkg_supMap);
				
			} catch (Exception e) {
				msgSb.append(e.getMessage());
				view.showTipNotification(msgSb.toString());
				h.markRollback();
				return;
			}
		}

		BizLog.log("###SrcBidOpenConfirmHandle start updateBidOpenStatus");

		// 更新开标状态(修改标段、供应商状态)
		if (isOpenBySupplier && packageIds.size() > 0) {
			switch (opKey) {
			case "aptopen":
				SrcBidOpenFacade.updatePackageOpenStatus(projectId, packageIds, "isaptopen");
				break;
			case "tecopen":
				SrcBidOpenFacade.updatePackageOpenStatus(projectId, packageIds, "istecopen");
				break;
			case "bizopen":
				SrcBidOpenFacade.updatePackageOpenStatus(projectId, packageIds, "isbizopen");
				break;
			case "allopen":
				SrcBidOpenFacade.updatePackageOpenStatus(projectId, packageIds, "isallopen");
				break;
			}
		}

		// 下达评标任务
		//根据当前开标类型判断是否为最后一个开标的组件
		boolean isBidOpenConfig = SrcBidOpenFacade.isBidOpenConfig(view.getModel().getDataEntity(true), opKey);
		// Tasks are pushed only when this open type completes the configured openings, and either
		// pushing is not manual or scoring is offline. For example, a manual-push flow with online
		// scoring pushes nothing here, even after a successful open.
		if (isBidOpenConfig && isNeedPushScoreTask && (!isManualScoreTask || SrcBidOpenUtils.isOfflineScore(projectId))) {
			// On the aptitude path with supplier replies, an aptitudetype of "1" sends a
			// score-task message first. Matching tasks are then moved from A to B through
			// pkg_supMap. Without supplier replies, the aptitude task is pushed with an empty id
			// list.
			if (opKey.equals("aptopen") || SrcBidOpenUtils.isAptitudeAudit2Open(view, opKey)) {//资审开标时下达资审评标任务
				if(SrcAptitudeUtils.isSupplierReplyAptitude(view.getModel().getDataEntity())) {
					DynamicObject billObj = view.getModel().getDataEntity();
					if ("1".equals(billObj.getString("aptitudetype")))
					{
						SrcScoreFacade.sendScoreTaskMessage(billObj, billObj.getDataEntityType().getName(), "pushaptitude");
					}
					updateScoreTaskStatus(projectId,pkg_supMap);
				}else {
					SrcAptitudeUtils.pushScoreTask(view, Collections.emptyList());
				}
			} else {//非资审开标直接推送评标任务
				// resultMap is replaced by the push result, and the final message reads this map.
				// When no push happens, it still holds the earlier successful open result.
				resultMap = SrcBidOpenFacade.pushScoreTask(view, view.getModel().getDataEntity(), "allopen",
						Collections.emptyList(), opKey);
			}
		}

		// 判断整体开标状态
		SrcBidOpenFacade.setProjectOpenStatus(projectId);

		// A business open also refreshes the task score status for this project.
		if ("bizopen".equals(opKey)) {
			SrcClarifyUtils.setMyTaskScoreStatus(PdsCommonUtils.buildSet(new Long[] { projectId }), null, null, null);
		}

		// 综合评标计算
		SrcBidOpenFacade.synthCalculate(view.getEntityId(), projectId);

		// A map without a "succed" entry counts as success. Otherwise the push message is shown
		// under a result title rather than the plain success text.
		boolean isSucced = (null == resultMap.get("succed")) ? true : (boolean) resultMap.get("succed");
		if (isSucced) {
			view.showMessage(ResManager.loadKDString("开标成功。", "SrcBidOpenConfirmHandle_2", "scm-src-common", new Object[0]));
		} else {
			String message = PdsCommonUtils.object2String(resultMap.get("message"), "");
			view.showMessage(ResManager.loadKDString("开标及下达评标任务结果", "SrcBidOpenConfirmHandle_3", "scm-src-common", new Object[0]),
					message, MessageTypes.Default);
		}
	}
	
	
	/**
	 * 按页面缓存中的开标数据更新开标分录的开标状态
	 */
	private void updateBidOpenStatus(SrcBidOpenContext context,String bidopen_open,String bidopenpackage,boolean isOpenBySupplier,Set<Long> packageIds,Map<Long,Long> pkg_supMap) {
		// A project whose template has no open component leaves every entry unchanged.
		DynamicObject compObj = SrcComponentUtil.getComponentObj(context.getView(), bidopen_open);
		if (compObj == null) {
			return;
		}
		long billId = PdsCommonUtils.object2Long(compObj.getPkValue());
		String selectFields = DynamicObjectUtil.getSelectfields(bidopenpackage, false);
		DynamicObject[] packageObjs = BusinessDataServiceHelper.load(bidopenpackage,selectFields,new QFilter[]{new QFilter("billid", "=", billId)});
		
		List<DynamicObject> packageList = new ArrayList<>(packageObjs.length);
		// The cached rows are deserialized with the type of the first loaded entry, so at least
		// one entry must exist for the component.
		Object[] tempObjs = DynamicObjectSerializeUtil.deserialize(context.getView().getPageCache().get("bizobject"),packageObjs[0].getDynamicObjectType());
		String opKey = context.getView().getPageCache().get("opkey");
		// In supplier mode, the highest existing open rank is passed to updateRank for every entry
		// whose rank is still 0.
		long rankId = SrcBidOpenFacade.getMaxOpenRank(
				SrmCommonUtil.getPkValue(context.getView().getModel().getDataEntity()));// 获取最大开标顺序
		
		for (Object tempObj : tempObjs) {
			DynamicObject obj = (DynamicObject) tempObj;
			long packId1 = SrmCommonUtil.getPkValue(obj.getDynamicObject("package"));
			long supId1 = getSupplierId(isOpenBySupplier, obj);
			for (DynamicObject packageObj : packageObjs) {
				long packId2 = SrmCommonUtil.getPkValue(packageObj.getDynamicObject("package"));
				long supId2 = getSupplierId(isOpenBySupplier, packageObj);
				boolean isOpenUnTenderSupplier = isOpenUnTenderSupplier(isOpenBySupplier, packageObj, opKey, obj);// 参选供应商未投标时也更新开标状态
				// Outside supplier mode both supplier ids are 0, so entries match by package
				// alone. An untendered entry that passes isOpenUnTenderSupplier matches every
				// cached row, whatever its package.
				if (packId1 == packId2 && supId1 == supId2 || isOpenUnTenderSupplier) {
					// A status is written only when the cached row carries that flag. For example,
					// with opKey "allopen", a row with istecopen=true and isbizopen=false updates
					// only the technical status.
					if ((opKey.equals("allopen") || opKey.equals("tecopen")) && obj.getBoolean("istecopen")) {
						SrcBidOpenFacade.updateTecOpenStatus(packageObj);// 技术投标
					}
					if ((opKey.equals("allopen") || opKey.equals("bizopen")) && obj.getBoolean("isbizopen")) {
						SrcBidOpenFacade.updateBizOpenStatus(packageObj);// 商务投标
					}
					if (opKey.equals("aptopen") && obj.getBoolean("isaptopen")) {
						SrcBidOpenFacade.updateAptOpenStatus(packageObj);// 资格审核
						// Keyed by package id with the supplier id as value, which is 0 outside
						// supplier mode. A later row for the same package overwrites an earlier
						// one, and updateScoreTaskStatus treats 0 as any supplier.
						pkg_supMap.put(obj.getLong("package.id"), supId1);
					}
					if (isOpenBySupplier) {
						if (packageObj.getInt("rank") == 0) {
							SrcBidOpenUtils.updateRank(packageObj, PdsCommonUtils.object2Integer(rankId),
									context.getView().getEntityId(), compObj.getBoolean("isnoderank"));
						}
						packageIds.add(obj.getLong("package.id"));// 记录任务开了的标段
					}
					// An entry is added once per matching cached row, and all collected entries
					// are saved in one call after the loops.
					packageList.add(packageObj);
				}
			}
		}
		PdsCommonUtils.saveDynamicObjects(packageList);
	}
	
	//更新评标任务
	public void updateScoreTaskStatus(long projectId,Map<Long,Long> pkg_supMap) {
		// Moves the project's score tasks in status A to B when their package and supplier match
		// pkg_supMap; an empty map or no such tasks returns without saving.
		if(pkg_supMap.size() == 0) {
			return;
		}
		QFilter qfilter = new QFilter("project", "=", projectId);
		qfilter.and("bizstatus", "=", "A");
		DynamicObject[] rows = BusinessDataServiceHelper.load("src_scoretask",
				"package,supplier,bizstatus", qfilter.toArray());
		
		if (rows.length == 0) {
			return;
		}
		List<DynamicObject> scoreTaskObjs = new ArrayList<>(rows.length);
		for (DynamicObject row : rows) {
			// A task with no package is looked up under the id of the object
			// PdsCommonUtils.getNoPackageNameObj returns for the project.
			long packageId = (row.getLong("package.id") == 0) ? SrmCommonUtil.getPkValue(PdsCommonUtils.getNoPackageNameObj(projectId)) :row.getLong("package.id");
			
			// A task matches when its package is a key and the stored supplier equals the task's
			// supplier or is 0. For example, with {7: 0}, every A-status task of package 7 becomes
			// B.
			if (null != pkg_supMap.get(packageId) && (pkg_supMap.get(packageId).longValue()==row.getLong("supplier.id")
					|| pkg_supMap.get(packageId).longValue() == 0)) {
				row.set("bizstatus", "B");
				scoreTaskObjs.add(row);
			}
		}
		PdsCommonUtils.saveDynamicObjects(scoreTaskObjs);
	}
	
	private long getSupplierId(boolean isOpenBySupplier,DynamicObject obj) {
		// Returning 0 outside supplier mode makes the supplier comparison in updateBidOpenStatus
		// always equal.
		long supplierId = 0L;
		if (isOpenBySupplier) {
			supplierId = SrmCommonUtil.getPkValue(obj.getDynamicObject("supplier"));
		}
		return supplierId;
	}
	
	/**
	 * True only in supplier mode, for entries that did not tender and whose flag for the current
	 * open type is still unset; for an aptitude open, only when the cached row obj was opened.
	 */
	private boolean isOpenUnTenderSupplier(boolean isOpenBySupplier,DynamicObject packageObj,String opKey,DynamicObject obj) {
		if (!isOpenBySupplier) {
			return false;
		}
		if (packageObj.getBoolean("istender")) {
			return false;
		}
		if ((opKey.equals("allopen") || opKey.equals("tecopen")) && !packageObj.getBoolean("istecopen")) {
			return true;
		}
		if ((opKey.equals("allopen") || opKey.equals("bizopen")) && !packageObj.getBoolean("isbizopen")) {
			return true;
		}
		if (opKey.equals("aptopen") && obj.getBoolean("isaptopen") && !packageObj.getBoolean("isaptopen")) {
			return true;
		}
		return false;
	}
}
