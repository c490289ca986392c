/*
 * Checks a change of award results, shares and prices before it is submitted, writing any failure
 * into one ValidateResult that each step reads first and stops on. validateChgData looks at the
 * "src_decisionchg" component rows from the event parameters. Those rows must exist, at least one
 * must be flagged isnew, and they must not all carry result_new "6". verifyOrderRatio then runs if
 * the project needs share control. Rows whose result code appears in the order-ratio parameter
 * must have a non-zero share, and their shares must total exactly 100 for each package and subject
 * item.
 */
package kd.scm.src.common.change;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.change.IDataValidateService;
import kd.scm.pds.common.change.ValidateEvent;
import kd.scm.pds.common.change.ValidateResult;
import kd.scm.pds.common.enums.PdsLettersTypeEnum;
import kd.scm.src.common.util.SrcWinruleUtils;

/**
 * 定标结果、份额、价格变更提交时校验。
 */
public class SrcBidNumResValidateService implements IDataValidateService{
	
	private static final long serialVersionUID = 1L;

	@Override
	public ValidateResult validate(ValidateEvent validateEvent) {

		// A new result for each call, which validateChgData and verifyOrderRatio fill in place.
		ValidateResult result = new ValidateResult();
		
		validateChgData(validateEvent, result);

		return result;
	}
	
	private void validateChgData(ValidateEvent validateEvent, ValidateResult result) {
		// Leaves the method at once if the result already holds a failure, so an earlier verdict
		// is never overwritten.
		if(!result.isSuccess()){
			return;
		}

		Map<String, Object> paramMap = validateEvent.getParams();
		// Without parameters neither the row checks nor the share checks run.
		if (CollectionUtils.isEmpty(paramMap)) {
			return;
		}
		Object decisionChgCompObj = paramMap.get("src_decisionchg");
		
		// If the component is missing or not a DynamicObject, the row checks are skipped, but the
		// share checks at the end still run.
		if (decisionChgCompObj instanceof DynamicObject) {
			DynamicObject decisionCompData = (DynamicObject) decisionChgCompObj; 
			DynamicObjectCollection rows = decisionCompData.getDynamicObjectCollection("entryentity");
			int rowCount = rows.size();
	    	// row.count = 0
	    	if (rowCount == 0) {
	    		getUnSuccedResult(result, ResManager.loadKDString("变更分录数据为空，不需要提交。", "SrcBidNumResValidateService_6", "scm-src-common", new Object[0]));
	    		return;
	    	}
	    	
	    	// 没有改变
	    	if (!rows.stream().anyMatch(e -> e.getBoolean("isnew"))) {
	    		getUnSuccedResult(result, ResManager.loadKDString("数据无变化，不需要提交。", "SrcBidNumResValidateService_4", "scm-src-common", new Object[0]));
	    		return;
	    	}
	    	
	    	// 所有结果都是不推荐
	    	int unRecommandCount = 0;
	    	// Counts rows whose new result is "6"; three such rows out of three fails below, two
	    	// out of three passes.
	    	for (DynamicObject row : rows) {
	    		String result_New = row.getString("result_new");
				if ("6".equals(result_New)) {
	    			unRecommandCount ++;
	    		}
	    	}
	    	if (rowCount == unRecommandCount) {
	    		getUnSuccedResult(result, ResManager.loadKDString("不能全部设置为不推荐。", "SrcBidNumResValidateService_1", "scm-src-common", new Object[0]));
	    		return;
	    	}
		}
		
		// 验证供应商份额
		verifyOrderRatio(validateEvent, result);
		
	}

	/**
	 * 验证推荐的供应商，根据包明细验证每一个标的的份额之和
	 */
	private void verifyOrderRatio(ValidateEvent validateEvent, ValidateResult result) {
		
		if (!result.isSuccess()) {
			return;
		}
		StringBuilder materialName = new StringBuilder();
		Map<String, Object> paramMap = validateEvent.getParams();
		if (CollectionUtils.isEmpty(paramMap)) {
			return;
		}
		
		//根据比例类型决定是否校验份额
		long projectId = SrmCommonUtil.getPkValue(((DynamicObject)validateEvent.getObj().get("project")));
		if (!SrcWinruleUtils.isNeedValidateOrderRatio(projectId)) {
			return;
		}
		
		Object decisionChgCompObj = paramMap.get("src_decisionchg");
		if (decisionChgCompObj instanceof DynamicObject) {
			DynamicObject decisionCompData = (DynamicObject) decisionChgCompObj; 
			DynamicObjectCollection rows = decisionCompData.getDynamicObjectCollection("entryentity");
			
			// The parameter is a comma-separated list of result codes that need shares; empty
			// pieces from doubled or trailing commas are dropped, so "1,2," gives ["1","2"].
			String orderRatio = (String)ParamUtil.getParamObj("0DUM2+6E41IA", "orderratio");
			List<String> orderRatioIndex = Arrays.stream(orderRatio.split(",")).filter(StringUtils::isNotEmpty).collect(Collectors.toList()); 
			
			//需控制份额的定标结果，供应商份额不能为空
			Boolean orderRatioIsBreak = rows.stream().filter(row -> orderRatioIndex.contains(row.getString("result_new"))).anyMatch(e -> BigDecimal.ZERO.compareTo(e.getBigDecimal("orderratio_new")) == 0);
			// A zero share on any row with a listed code fails; compareTo treats 0 and 0.00 alike.
			// The message joins the names of all listed codes with "/".
			if (orderRatioIsBreak) {
				String message = orderRatioIndex.stream().map(str -> PdsLettersTypeEnum.fromVal(str).getName()).collect(Collectors.joining("/"));
				getUnSuccedResult(result, String.format(ResManager.loadKDString("%1$s供应商份额不能为空。", "SrcBidNumResValidateService_2", "scm-src-common", new Object[0]), message));
				return;
			}
			
			//根据包分类
			Map<String, List<DynamicObject>> packageNameMap = rows.stream().filter(row -> orderRatioIndex.contains(row.getString("result_new"))).collect(Collectors.groupingBy(row -> row.getString("package.id")));
			// Only rows with listed codes are grouped, first by package id and then by purlist id,
			// so rows with other results neither fail nor add to any sum.
			for (Map.Entry<String, List<DynamicObject>> packageNameEntry : packageNameMap.entrySet()) {
				//根据标的分类
				Map<String, List<DynamicObject>> materialNameMap = packageNameEntry.getValue().stream().collect(Collectors.groupingBy(row -> row.getString("purlist.id")));
				for (Map.Entry<String, List<DynamicObject>> materialNameEntry : materialNameMap.entrySet()) {
					//验证每个标的中份额之和是否等于100%
					BigDecimal sum = materialNameEntry.getValue().stream().map(e -> e.getBigDecimal("orderratio_new")).reduce(BigDecimal.ZERO, BigDecimal::add);
					
					// compareTo makes 100.00 equal 100. Shares of 60 and 40 pass, while 60 and 30
					// sum to 90 and add that subject's material name once.
					if (sum.compareTo(new BigDecimal(100)) != 0) {
						materialName.append(',').append(materialNameEntry.getValue().get(0).getString("purlist.materialnane"));
					}
				}
			}
			// Every name is appended after a comma, and substring(1) drops the first one, so
			// failing names "A" and "B" read "A,B". "%" is passed as the second argument so a
			// literal percent sign follows 100 in the message.
			if (materialName.length() > 0) {
				getUnSuccedResult(result, String.format(ResManager.loadKDString("标的名称为%1$s的多个供应商中标份额之和需为100%2$s。", "SrcBidNumResValidateService_5", "scm-src-common", new Object[0]), materialName.substring(1), "%"));
				return;
			}
		}
	}

}
