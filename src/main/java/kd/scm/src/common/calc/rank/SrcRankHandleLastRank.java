/*
 * Copies each tendered supplier's final rank, total score and business amount from the assessment
 * rows onto the bid-open supplier rows of the current bill, then saves them. The context's
 * assessment rows and the loaded supplier rows are grouped under the same key, chosen by the
 * context's sum type. setTenderSupplierValue then takes one representative assessment row per key
 * and writes its values onto every supplier row in that group.
 */
package kd.scm.src.common.calc.rank;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.calc.SrcCalcContext;

public class SrcRankHandleLastRank implements ISrcRankResult{
	private static final long serialVersionUID = 1L;
	
	@Override
	public void process(SrcCalcContext context) {
		List<DynamicObject> assessList = context.getAllAssessList();
		// With no assessment rows there is nothing to copy, so nothing is loaded or saved.
		if (null == assessList || assessList.size() == 0) {
			return;
		}	
		//更新供应商最终排名、合计总分
		QFilter qfilter = new QFilter("billid", "=", context.getBillId());
		qfilter.and("istender", "=", "1");
		// Only rows flagged as tendered ("istender" = "1") are loaded and updated; the field list
		// limits what is read to the columns set below plus the grouping keys.
		DynamicObject[] supplierRows = BusinessDataServiceHelper.load("src_bidopensupplier", "suppliertype,supplier,package,currentrank,sumscore,bizamount", qfilter.toArray());
		if (supplierRows.length == 0) {
			return;
		}
		//供应商
		Map<String, List<DynamicObject>> supplierMap = new HashMap<>(2);
		//评审明细
		Map<String, List<DynamicObject>> assessMap = new HashMap<>(2);
		// Sum type "1" keys both sides by supplier id alone; types "2", "3" and "4" key them by
		// package id and supplier id, e.g. "101_2005". Both maps must use the same key format, or
		// no supplier row finds its assessment rows.
		switch (context.getSumType()) {
		// 按项目汇总
		case "1":
			supplierMap = Arrays.asList(supplierRows).stream().collect(Collectors.groupingBy(e -> e.getString("supplier.id")));
			assessMap = assessList.stream().collect(Collectors.groupingBy(e -> e.getString("supplier_id")));
			break;
		// 按包件汇总
		case "2":
			supplierMap = Arrays.asList(supplierRows).stream().collect(Collectors.groupingBy(e -> e.getString("package.id") + '_' + e.getString("supplier.id")));
			assessMap = assessList.stream().collect(Collectors.groupingBy(e -> e.getString("package_id") + '_' + e.getString("supplier_id")));
			break;
		case "3":
		case "4":
			supplierMap = Arrays.asList(supplierRows).stream().collect(Collectors.groupingBy(e -> e.getString("package.id") + '_' + e.getString("supplier.id")));
			assessMap = assessList.stream().collect(Collectors.groupingBy(e -> e.getString("package_id") + '_' + e.getString("supplier_id")));
			break;
		// Any other sum type leaves both maps empty, so no values are set, yet the loaded rows are
		// still saved unchanged.
		default:
			break;
		}
		
		setTenderSupplierValue(supplierMap, assessMap);
		
		PdsCommonUtils.saveDynamicObjects(supplierRows);
	}
	
	/**
	 * For each supplier group, missing or empty assessment rows produce rank 0 and zero score and
	 * amount, so those suppliers are reset rather than skipped.
	 */
	protected void setTenderSupplierValue(Map<String, List<DynamicObject>> supplierMap,
			Map<String, List<DynamicObject>> assessMap) {
		Function<DynamicObject, Integer> function = row -> row.getInt("rank");
		Function<DynamicObject, BigDecimal> function2 = row -> row.getBigDecimal("sumscore");
		for (Map.Entry<String, List<DynamicObject>> entry : supplierMap.entrySet()) {
			int currentRank = 0;
			BigDecimal sumScore = BigDecimal.ZERO;
			BigDecimal bizAmount = BigDecimal.ZERO;
			List<DynamicObject> assessList = assessMap.get(entry.getKey());
			if (null != assessList && assessList.size() > 0) {
				// reversed() applies to the whole chain, so rows sort by rank descending, then by
				// sum score descending. For ranks 1, 3, 3 with scores 90, 70, 80, the first row is
				// rank 3 with score 80: the highest rank number wins, and ties go to the higher
				// score.
				List<DynamicObject> sortAssessList = assessList.stream()
		                  .sorted(Comparator.comparing(function).thenComparing(function2).reversed())
		                  .collect(Collectors.toList());
				currentRank = sortAssessList.get(0).getInt("rank");
				sumScore = sortAssessList.get(0).getBigDecimal("sumscore");
				bizAmount = sortAssessList.get(0).getBigDecimal("bizamount");
			}
			
			// One supplier key can hold several loaded rows, and each gets the same values.
			for (DynamicObject obj : entry.getValue()) {
				obj.set("sumscore", sumScore);
				obj.set("currentrank", currentRank);
				obj.set("bizamount", bizAmount);
			}
		}
	}
}
