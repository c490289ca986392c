/*
 * Drives ranking group by group. For each group key it resets the base amount, loads that group's
 * rank value, base, count and quantity maps into the context, and calls the core rank plugins.
 * When no group keys are set it does nothing. After the loop it numbers the accumulated rows and
 * runs the result verification plugins.
 */
package kd.scm.src.common.calc.rank;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.scm.src.common.calc.SrcCalcContext;
import kd.scm.src.common.calc.SrcCalcHelper;

/**
 * 排名计算 - 计算评标总分并进行排名、推荐
 */
public class SrcRankCalcScoreAndRank implements ISrcRankResult {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcCalcContext context) {
		if (context.getRankGKeySet() == null) {
			return;
		}
		// True when any list line has ispresent set.
		boolean isAllPresent = !Arrays.asList(context.getPurlistObjs()).stream().allMatch(e -> e.getBoolean("ispresent") == false);
		context.getCustomMap().put("ispresent", isAllPresent);
		// 按分组进行排名和推荐
		for (String currGKey : context.getRankGKeySet()) {
			context.setCurrGKey(currGKey);
			context.setCurrBaseAmount(BigDecimal.ZERO);

			context.setRankValueMap(context.getgRankValueMap().get(currGKey));
			context.setRankBaseMap(context.getgRankBaseMap().get(currGKey));
			context.setRankCountMap(context.getgRankCountMap().get(currGKey));
			context.setRankQtyMap(context.getgRankQtyMap().get(currGKey));

			// 调用插件
			SrcRankFacade.rankCoreCalc(context, ISrcRankCoreCalc.class.getSimpleName());
		}

		// fseq numbers all accumulated rows from 1 across all groups, in the order the groups
		// appended them.
		for (int i = 0; i < context.getAllAssessList().size(); i++) {
			context.getAllAssessList().get(i).set("fseq", i + 1);
		}

		// 调用插件，对排名的结果进行校验
		SrcCalcHelper.executeCalcPlugin(SrcRankResultVerify.class.getSimpleName(), context, true);
	}

}
