/*
 * Deletes earlier ranking output. This covers every biz assessment row of the bill, limited to the
 * current package group when a package filter is set. It also covers the bill's manual score rows
 * whose list line is not among the current accumulated manual scores.
 */
package kd.scm.src.common.calc.rank;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.src.common.calc.SrcCalcContext;

public class SrcRankDelOldData implements ISrcRankResult {

	@Override
	public void process(SrcCalcContext context) {
		// 删除计算结果表
		deleteBidassess(context);
		deleteManualscore(context);
	}

	/**
	 * 删除历史数据
	 */
	protected void deleteBidassess(SrcCalcContext context) {
		QFilter qFilter = new QFilter("billid", "=", context.getBillId());

		if (context.getPackageFilter() != null) {
			// A package filter narrows the deletion to the current package group, so rows of other
			// groups stay.
			qFilter.and("pkggroup", "=", Long.valueOf(context.getPkgGroupId()));
		}

		DeleteServiceHelper.delete("src_bidassess_biz", new QFilter[] { qFilter });
	}
	
	/**
	 * 删除不在本次人工评分结果中的采购清单的人工评分数据
	 */
	protected void deleteManualscore(SrcCalcContext context) {
		List<DynamicObject> allManualScoreList = context.getAllManualScoreList();
		// With no accumulated manual scores nothing is deleted, and the existing manual score rows
		// are kept.
		if(allManualScoreList==null || allManualScoreList.isEmpty()) {
			return;
		}
		Set<Long> purlistIds = new HashSet<>(allManualScoreList.size());
		allManualScoreList.forEach(obj->purlistIds.add(obj.getLong("purlist_id")));
		if(purlistIds.isEmpty()) {
			return;
		}
		QFilter qfilter = new QFilter("billid", "=", context.getBillId());
		qfilter.and("purlist", "not in", purlistIds);
		DeleteServiceHelper.delete("src_manualscore_meta", qfilter.toArray());
	}

}
