/*
 * Records, for each project or package, which suppliers' score analyses are marked as over the
 * threshold, in a map on the calculation context. Score-analysis rows for the project whose id
 * equals the context's bill id are queried. Rows are left out when the index base type is "4" or
 * "7" or the business status is "E". Their supplier ids are then grouped by "project|package" for
 * sum types "2" to "4", or by project for any other sum type.
 */
package kd.scm.src.common.calc.rank;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.src.common.calc.SrcCalcContext;

public class SrcRankLowThresholdSup implements ISrcRankProcess {



	@Override
	public void process(SrcCalcContext context) {

		QFilter qFilter = new QFilter("project","=",context.getBillId());
		qFilter.and("isoverthreshold","=",Boolean.TRUE);
		qFilter.and("billid.indextype.basetype","!=","4");
		qFilter.and("billid.indextype.basetype","!=","7");
		qFilter.and("billid.bizstatus","!=","E");//不计算无效供应商。
		String selectFields = "project,package,billid.supplier,billid.suppliertype";
		DynamicObjectCollection scoreanalyseCollection = QueryServiceHelper.query("src_scoreanalyse", selectFields, new QFilter[] {qFilter});

		// The map is created only when absent, so entries from earlier runs on the same context
		// are kept.
		if (context.getIsOverThresholdMap()==null) {
			context.setIsOverThresholdMap(new HashMap<>(16));
		}
		
		switch (context.getSumType()) {
		// 以包件汇总
		case "2":
		case "3": 
		case "4":{
			Map<String, List<DynamicObject>> sumtypePackageMap = scoreanalyseCollection.stream().collect(Collectors.groupingBy(e -> e.getString("project") + "|" + e.getString("package")));
			for (Map.Entry<String, List<DynamicObject>> sumtypePackage : sumtypePackageMap.entrySet()) {
				String entrykey = sumtypePackage.getKey();
				List<DynamicObject> entryValue = sumtypePackage.getValue();
				Set<Long> supIdSet = entryValue.stream().map(e -> e.getLong("billid.supplier")).collect(Collectors.toSet());
				// computeIfAbsent leaves an existing entry for the same key untouched, so supplier
				// sets are never merged or replaced on a repeat call.
				context.getIsOverThresholdMap().computeIfAbsent(entrykey, v -> new HashSet<>(supIdSet));
			}
		}
			break;
	 	// 以项目汇总
		case "1":
		default:{
			// Sum type "1" and any unrecognised type share this branch, keyed by project id alone.
			Map<String, List<DynamicObject>> sumtypeSupplierMap = scoreanalyseCollection.stream().collect(Collectors.groupingBy(e -> e.getString("project")));
			for (Map.Entry<String, List<DynamicObject>> sumtypeSupplier : sumtypeSupplierMap.entrySet()) {
				String entrykey = sumtypeSupplier.getKey();
				List<DynamicObject> entryValue = sumtypeSupplier.getValue();
				Set<Long> collect = entryValue.stream().map(e -> e.getLong("billid.supplier")).collect(Collectors.toSet());
				context.getIsOverThresholdMap().computeIfAbsent(entrykey, v -> new HashSet<>(collect));
			}
			break;
		}
		}
	}
	

}
