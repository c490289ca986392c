/*
 * Checks a scoring run's assessment rows before they are kept. Manual-score, business-score and
 * scheme-award runs are skipped, and so are runs that fail the extension filter or allow zero
 * prices. Otherwise a run whose business amounts are all zero is rejected, and rows that share a
 * business score but differ in amount raise a warning.
 */
package kd.scm.src.common.calc.rank;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.calc.ISrcCalculate;
import kd.scm.src.common.calc.SrcCalcContext;
import kd.scm.src.common.calc.SrcCalcHelper;

public class SrcRankResultVerify implements ISrcCalculate {

	private static final long serialVersionUID = 1L;
	
	@Override
	public void process(SrcCalcContext context) {
		
		if (context.isManualScore() || context.isBizScore() || 
				SourceTypeEnums.getValues(SourceTypeEnums.SCHEME_AWARD.getValue(),
						SourceTypeEnums.SCHEME_AWARD2.getValue()).contains(context.getSourcetype())){
			return;
		}
		boolean isMatched =ExtFilterUtils.isMatchSourceTypeAndSourceFlow(SrcCalcHelper.convertContext(context) ,this.getClass().getName(), SrcRankResultVerify.class.getSimpleName());
		if (!isMatched) {
			return;
		}
		// A true flag skips both checks below, including the all-zero rejection.
		boolean isAllowZeroPrice = PdsCommonUtils.object2Boolean(context.getCustomMap().get("isAllowZeroPrice"));
		if(isAllowZeroPrice){
			return;
		}
		veryfyAssessResult(context);
	}
	
	
	private void veryfyAssessResult(SrcCalcContext context) {
		
		List<DynamicObject> rows = context.getAllAssessList();
		
		if(rows.size() == 0)
			return;
		
		// Only a list that is all zero is rejected. The list is emptied so later steps have
		// nothing to save or rank, and the global context is marked failed.
		if(rows.stream().allMatch(e -> e.getBigDecimal("bizamount").compareTo(BigDecimal.ZERO) == 0))
		{
			context.setAllAssessList(Collections.emptyList());
			context.getGlobalContext().setMessage(ResManager.loadKDString("评标结果的商务价格全部为0，请检查：1）推荐方案的商务价格的取值来源是否正确；2）采购清单F7是否有该字段；3）采购清单该字段是否有值；4）这三个地方的字段名和标识是否一致。","SrcRankResultVerify_1","scm-src-common",new Object[0]));
			context.getGlobalContext().setSucced(false);
			return;
		}
		
		// Rows with a non-positive amount or score are left out, and the rest are grouped by
		// package and list; for example, package 7 with list 12 gives key 7_12.
		Map<String,List<DynamicObject>> assessMap = rows.stream().filter(e -> e.getBigDecimal("bizamount").compareTo(BigDecimal.ZERO) > 0 
				&& e.getBigDecimal("bizscore").compareTo(BigDecimal.ZERO) > 0).collect(Collectors.groupingBy(e->e.getString("package_id")+'_'+e.getString("purlistid0")));
		
		if(assessMap.size() == 0)
			return;
		
		for (Map.Entry<String, List<DynamicObject>> e : assessMap.entrySet()) {
			if(e.getValue().size() < 2)
				continue;
			Map<String,List<DynamicObject>> valueMap = e.getValue().stream().collect(Collectors.groupingBy(a->a.getString("bizscore")));
			for (Map.Entry<String, List<DynamicObject>> value : valueMap.entrySet()) {
				if(value.getValue().size() < 2)
					continue;
				int length = value.getValue().size();
				// The first pair with the same score but a different amount sets a warning and
				// ends the whole check, without marking the run failed.
				for(int i = 0;i < length-1;i++){
					for(int j = i+1;j < length;j++){
						if(value.getValue().get(i).getBigDecimal("bizamount").compareTo(value.getValue().get(j).getBigDecimal("bizamount"))!=0){
							context.getGlobalContext().setMessage(ResManager.loadKDString("评标结果出现商务得分相同，但商务价格不相同的情况，请确认计算结果，或重新进行综合计算。","SrcRankResultVerify_4","scm-src-common",new Object[0]));
							return;
						}
					}
				}
			}
		}
	}

}
