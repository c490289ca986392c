/*
 * Opens selected package groups for bidding after the user confirms. It finds the open-status
 * component data, either from a supplier-open page found through the app cache or from the bill
 * template. It then loads the package records for the selected rows once and sends each row to a
 * facade handler chosen by the operation key. The handlers fill lists of package ids and supplier
 * ids and add text to a shared message buffer. If any package list is non-empty, the code writes
 * serialized tec, biz and apt filters, the op key, the packages and the selected ids to the page
 * cache. It also puts the package id set into a shared pool and shows a yes/no confirm tagged
 * "confirmActionId"; otherwise it shows a tip.
 */
package kd.scm.src.common.bidopen.bidopencomm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.entity.PdsObjectPools;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.bidopen.ISrcBidOpenHandler;
import kd.scm.src.common.bidopen.SrcBidOpenContext;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;
import kd.scm.src.common.bidopen.SrcBidOpenUtils;
import kd.scm.src.common.util.SrcAppCache;
import kd.scm.src.common.util.SrcComponentUtil;

public class SrcBidOpenPkgOpenHandle implements ISrcBidOpenHandler {
	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcBidOpenContext context) {
		packageOpenHandle(context);
	}

	/**
	 * @Description 包组开标
	 **/
	private void packageOpenHandle(SrcBidOpenContext context) {
		IFormView view = context.getView();

		String opKey = context.getOperateKey();

		// The map turns logical names into the entity keys this bill uses, both for the
		// open-status component and for the package records.
		Map<String, String> bidOpenNameMap = SrcBidOpenFacade.getBidOpenNameMap(view.getModel().getDataEntity());
		String bidopen_open = bidOpenNameMap.get("src_bidopen_open");
		String bidopenpackage = bidOpenNameMap.get("src_bidopenpackage");

		DynamicObject compObj = null;
		// Opening through the supplier page sets a context flag; later on, that flag limits all
		// three filters to the collected suppliers.
		if ("src_supplier_open".equals(bidopen_open)) {
			context.setOpenBySupplier(true);
			String compPageId = SrcAppCache.get("src_supplier_open", String.class, view);
			IFormView compView = view.getView(compPageId);
			// If the cached page is no longer open, compObj stays null and the code falls through
			// to the same tip as an empty component.
			if (compView != null) {
				compObj = compView.getModel().getDataEntity(true);
			}
		} else {
			compObj = TemplateUtil.getCompData(view.getModel().getDataEntity(), bidopen_open);
		}
		if (compObj == null) {
			view.showTipNotification(ResManager.loadKDString("开标情况中没有待开标的分录，不能进行开标处理。",
				"SrcBidOpenPkgOpenHandle_0", "scm-src-common", new Object[0]));
			return;
		}
		// The component's primary key is used both in the package filter and in the pool key.
		long billId = PdsCommonUtils.object2Long(compObj.getPkValue());
		DynamicObjectCollection rows = compObj.getDynamicObjectCollection("entryentity");
		if (rows == null || rows.size() == 0) {
			view.showTipNotification(ResManager.loadKDString("开标情况中没有待开标的分录，不能进行开标处理。",
				"SrcBidOpenPkgOpenHandle_0", "scm-src-common", new Object[0]));
			return;
		}

		List<Long> tecList = new ArrayList<>();
		List<Long> bizList = new ArrayList<>();
		List<Long> aptList = new ArrayList<>();
		List<Long> supList = new ArrayList<>();
		String selectFields = DynamicObjectUtil.getSelectfields(bidopenpackage, true);
		// Opening type defaults to "1" when the component has no value.
		String opentype = PdsCommonUtils.object2String(compObj.get("opentype"), "1");
		IFormView compView = SrcComponentUtil.getComponentView(view, bidopen_open);
		StringBuilder sb = new StringBuilder();

		// The selected row indexes depend on the operation key, and the same list drives both the
		// package filter and the loop below.
		List<Integer> selectIndexs = SrcBidOpenUtils.getSelectIndexs(view, null, opKey);
		QFilter packageFilter = getPackageFiter(billId, compView, selectIndexs);
		// Packages are loaded once here and passed to every handler call, so the handlers do not
		// query per row.
		DynamicObject[] packageObjs = BusinessDataServiceHelper.load(bidopenpackage, selectFields, packageFilter.toArray());
		for (int i = 0; i < selectIndexs.size(); i++) {
			DynamicObject row = compView.getModel().getEntryRowEntity("entryentity", selectIndexs.get(i));
			// "allopen" runs the tec handler and then the biz handler on the same row; any other
			// unknown key adds nothing and ends in the "no records" tip.
			switch (opKey) {
				case "allopen": {
					SrcBidOpenFacade.handleTecBid(context, opentype, row, tecList, sb, packageObjs, supList);
					SrcBidOpenFacade.handleBizBid(context, opentype, row, bizList, sb, packageObjs, supList);
					break;
				}
				case "tecopen": {
					SrcBidOpenFacade.handleTecBid(context, opentype, row, tecList, sb, packageObjs, supList);
					break;
				}
				case "bizopen": {
					SrcBidOpenFacade.handleBizBid(context, opentype, row, bizList, sb, packageObjs, supList);
					break;
				}
				case "aptopen": {
					SrcBidOpenFacade.handleAptBid(context, opentype, row, aptList, sb, packageObjs, supList);
					break;
				}
				default:
					break;
			}
		}

		if ((tecList != null && tecList.size() > 0) || (bizList != null && bizList.size() > 0) || (aptList != null && aptList.size() > 0)) {
			// Package id 0 is always accepted, so quoted rows without a package match as well;
			// e.g. with tecList [101], a row on package 101 or package 0 matches if it belongs to
			// the component's project and is QUOTED.
			QFilter tecPkgFilter = new QFilter("package.id", QCP.in, tecList).or("package.id", QCP.equals, 0L);
			if (context.isOpenBySupplier()) {
				tecPkgFilter.and("supplier", QCP.in, supList);
			}
			QFilter tecFilter = new QFilter("project.id", QCP.equals, compObj.getPkValue()).and("entrystatus", QCP.equals, ProjectStatusEnums.QUOTED.getValue()).and(tecPkgFilter);
			QFilter bizPkgFilter = new QFilter("package.id", QCP.in, bizList).or("package.id", QCP.equals, 0L);
			if (context.isOpenBySupplier()) {
				bizPkgFilter.and("supplier", QCP.in, supList);
			}
			QFilter bizFilter = new QFilter("project.id", QCP.equals, compObj.getPkValue()).and("entrystatus", QCP.equals, ProjectStatusEnums.QUOTED.getValue()).and(bizPkgFilter);

			view.getPageCache().put("tecfilter", tecFilter.toSerializedString());
			view.getPageCache().put("bizfilter", bizFilter.toSerializedString());

			QFilter aptPkgFilter = new QFilter("package.id", QCP.in, aptList).or("package.id", QCP.equals, 0L);
			if (context.isOpenBySupplier()) {
				aptPkgFilter.and("supplier", QCP.in, supList);
			}
			QFilter aptFilter = new QFilter("project.id", QCP.equals, compObj.getPkValue()).and("entrystatus", QCP.equals, ProjectStatusEnums.QUOTED.getValue()).and(aptPkgFilter);
			view.getPageCache().put("aptfilter", aptFilter.toSerializedString());

			Set<Long> selectPackageIds = new HashSet<>();
			selectPackageIds.addAll(tecList);
			selectPackageIds.addAll(bizList);
			selectPackageIds.addAll(aptList);

			// Key format is billId_entityId_packageid; e.g. bill 5 opened from entity X gives
			// "5_X_packageid", which scopes the pool entry to this bill and page entity.
			String key = new StringBuilder().append(String.valueOf(billId)).append('_').append(view.getEntityId()).append('_').append("packageid").toString();
			PdsObjectPools.putInstance(key, selectPackageIds);

			view.getPageCache().put("opkey", opKey);
			// The row type for serialization is taken from the first loaded package.
			view.getPageCache().put("bizobject", DynamicObjectSerializeUtil.serialize(packageObjs, packageObjs[0].getDynamicObjectType()));

			// The selected ids are stored as the collection's toString text, and only when there
			// is at least one id.
			if (context.getSelectIds().size() > 0) {
				view.getPageCache().put("select_ids", context.getSelectIds().toString());
			}
			// Parameter tips are appended only for the normal open path, not for opening by
			// supplier.
			if (!context.isOpenBySupplier()) {
				// 参数配置
				sb.append("\n").append(SrcBidOpenFacade.getBidOpenTipMessage(compObj).getMessage());
			}
			String title = ResManager.loadKDString("开标相关信息如下，是否继续开标？",
				"SrcBidOpenPkgOpenHandle_4", "scm-src-common", new Object[0]);
			// The collected handler messages become the confirm body through the "%1$s" resource,
			// and the listener id tags the reply.
			view.showConfirm(title,
				String.format(ResManager.loadKDString("%1$s", "SrcBidOpenPkgOpenHandle_5", "scm-src-common", new Object[0]), sb),
				MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("confirmActionId"));

		} else {
			// Shown when no handler added a package id.
			view.showTipNotification(ResManager.loadKDString("没有符合条件的开标记录(所有记录均已开标，或未开技术标/未评技术标)，不允许进行此操作。",
				"SrcBidOpenPkgOpenHandle_3", "scm-src-common", new Object[0]));
		}
	}

	/**
	 * @Description 获取包组开标记录主键
	 **/
	private QFilter getPackageFiter(long billId, IFormView compView, List<Integer> selectIndexs) {
		// The set removes duplicate ids when two selected rows point to the same package record.
		Set<Long> idSet = new HashSet<>(selectIndexs.size());
		for (int i = 0; i < selectIndexs.size(); i++) {
			DynamicObject row = compView.getModel().getEntryRowEntity("entryentity", selectIndexs.get(i));
			// Rows on the supplier-open page point to the package record through srcentryid; on
			// other views, the row's own key is the package record id.
			if (compView.getEntityId().equals("src_supplier_open")) {
				idSet.add(row.getLong("srcentryid"));
			} else {
				idSet.add(SrmCommonUtil.getPkValue(row));
			}
		}
		// Both conditions apply, so only the selected package records under this component bill
		// are loaded.
		QFilter qfilter = new QFilter("billid", QCP.equals, billId);
		qfilter.and("id", QCP.in, idSet);
		return qfilter;
	}
}
