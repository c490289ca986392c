/*
 * Empties the shared group and score maps in place. It replaces the review lists and the present
 * set with new collections, so a caller still holding an old list keeps the previous package's
 * rows.
 */
package kd.scm.src.common.calc.rank;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;

import kd.scm.src.common.calc.ISrcCalculate;
import kd.scm.src.common.calc.SrcCalcContext;

/**
 * 分包计算时，清除上一个包件的中间数据，使下一个包件从空的分组、得分和评审明细开始。
 * 全部评审明细（allAssessList、allManualScoreList）跨包件累计，不清除。
 */
public class SrcRankClearContext implements ISrcCalculate {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcCalcContext context) {
		// 分组数据
		context.getRankGKeySet().clear();
		context.getgRankValueMap().clear();
		context.getgRankBaseMap().clear();
		context.getgRankCountMap().clear();
		context.getgRankQtyMap().clear();
		// 技术、商务及其他得分
		context.getTecScoreMap().clear();
		context.getBizScoreMap().clear();
		context.getOthScoreMap().clear();
		// 当前包件的评审明细、预中标行
		context.setAssessList(new ArrayList<>(16));
		context.setManualScoreList(new ArrayList<>(16));
		context.setPresentSet(new HashSet<>(16));
		// 当前分组的计算值
		context.setCurrGKey(null);
		// The amounts restart at BigDecimal.ZERO rather than null, while the group key goes back
		// to null.
		context.setCurrBaseAmount(BigDecimal.ZERO);
		context.setCurrBizAmount(BigDecimal.ZERO);
		context.setCurrBizScore(BigDecimal.ZERO);
		// 包件方案只会打开按业务比例计算，由下一个包件的方案重新决定
		context.setByBizRatio(false);
	}
}
