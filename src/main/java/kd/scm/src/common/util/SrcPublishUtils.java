/*
 * Publishes sourcing to suppliers: autoPublish creates quote bills, tender bills or both for each
 * object, and updatePublishStatus marks the given supplier rows as published.
 */
package kd.scm.src.common.util;

import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SupplierUtil;

public class SrcPublishUtils {
	
	/**
	 * 自动发布参与方投标
	 * @param objs
	 * @param selectedRowDatas
	 */
	public static void autoPublish(DynamicObject[] objs, List<DynamicObject> selectedRowDatas) {
		// 只生成报价单
		DynamicObject[] onlyCreateQuoObjs = SrcBidCompTplUtil.getOnlyCreateQuoObjs(objs);
		// SrcBidCompTplUtil splits objs into three groups: quote only, tender only and both; every
		// group builds its bills from the same selected rows.
		SrcQuoteUtil.createQuoteBillBySupCol(onlyCreateQuoObjs, selectedRowDatas);
		// 只生成投标单
		DynamicObject[] onlyCreateTenderObjs = SrcBidCompTplUtil.getOnlyCreateTenderObjs(objs);
		SrcTenderUtil.createTenderBill(onlyCreateTenderObjs, selectedRowDatas, true);
		// 全部生成
		DynamicObject[] allCreateObjs = SrcBidCompTplUtil.getAllCreateObjs(objs);
		// The "both" group gets its quote bills first and then its tender bills, with false as the
		// last argument where the tender-only group passed true.
		if (allCreateObjs.length > 0) {
			SrcQuoteUtil.createQuoteBillBySupCol(allCreateObjs, selectedRowDatas);
			SrcTenderUtil.createTenderBill(allCreateObjs, selectedRowDatas, false);
		}
	}
	
	public static void updatePublishStatus(String entityName, Set<Long> entryIds) {
		// 1. 更新参与方子表信息
		DynamicObject[] supplierObjs = SupplierUtil.reloadSupplierArray(entityName, 
				entryIds);
		
		// 改变发布状态
		Date publishdate = TimeServiceHelper.now();
		// All rows share one timestamp from TimeServiceHelper.now and the current user as
		// publisher; status B is set on each row before a single save.
		for (DynamicObject supplierObj : supplierObjs) {
			supplierObj.set("publishstatus", "B");
			supplierObj.set("publishdate", publishdate);
			supplierObj.set("publisher", RequestContext.get().getCurrUserId());
		}
		// 保存供应商变更状态
		PdsCommonUtils.saveDynamicObjects(supplierObjs);
	}
}
