/*
 * Gathers the minimum, maximum, sum, average and average base value over the rank value map and
 * stores them on the context, where SrcRankCalcFinalScore reads them to pick base amounts. When
 * the average type asks for it, each amount is first turned into a per-row or per-quantity value
 * and written back into the rank value map, so later steps see the divided figure.
 */
package kd.scm.src.common.calc.rank;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.scm.src.common.calc.SrcCalcContext;

/**
 * 统计最高值，最低值，均值，基准值
 *
 */
public class SrcRankCalcMaxMinAvg implements ISrcRankCoreCalc {
	
	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcCalcContext context) {
		calcMaxMinAvgValue(context);
	}
	
	/**
	 * Each key of the rank value map also needs entries in the quantity, count and base maps.
	 */
	protected void calcMaxMinAvgValue(SrcCalcContext context) {
		BigDecimal minValue = BigDecimal.valueOf(9999999999999L);
		BigDecimal maxValue = BigDecimal.ZERO;
		BigDecimal sumValue = BigDecimal.ZERO;
		BigDecimal avgValue = BigDecimal.ZERO;
		BigDecimal avgBaseValue = BigDecimal.ZERO;
		BigDecimal sumBaseValue = BigDecimal.ZERO;
		// Zero amounts are left out of every statistic only when a value field is set and
		// isLargeZero is on.
		boolean isLargeZero = (null != context.getValueField()) && context.isLargeZero() ? true : false;
		List<BigDecimal> bizScoreList = new ArrayList<BigDecimal>(8);
		for (String key : context.getRankValueMap().keySet()) {
			BigDecimal bizAmount = (BigDecimal) context.getRankValueMap().get(key);
			if ((isLargeZero) && !(bizAmount.compareTo(BigDecimal.ZERO) != 0))
				continue;
			BigDecimal qty = (BigDecimal) context.getRankQtyMap().get(key);
			int rows = ((Integer) context.getRankCountMap().get(key)).intValue();
			boolean isAvgByRow = (rows > 0) && (context.getAvgType().equals("2")) ? true : false;
			boolean isAvgByQty = (qty.compareTo(BigDecimal.ZERO) > 0) && (context.getAvgType().equals("3")) ? true : false;
			if (isAvgByRow) {
				// divide with rounding mode 6 keeps the amount's own scale and rounds half-even,
				// so 100.00 over 3 rows gives 33.33.
				bizAmount = bizAmount.divide(BigDecimal.valueOf(rows), 6);
				context.getRankValueMap().put(key, bizAmount);
			} else if (isAvgByQty) {
				bizAmount = bizAmount.divide(qty, 6);
				context.getRankValueMap().put(key, bizAmount);
			}
			if (bizAmount.compareTo(minValue) < 0) {
				minValue = bizAmount;
			}
			if (bizAmount.compareTo(maxValue) > 0) {
				maxValue = bizAmount;
			}
			bizScoreList.add(bizAmount);
			sumValue = sumValue.add(bizAmount);
			sumBaseValue = sumBaseValue.add((BigDecimal) context.getRankBaseMap().get(key));
		}
		// A zero minimum, or the untouched starting value when no amount was counted, becomes
		// 0.0000000001, so the stored minimum is never zero or the start value.
		if (minValue.compareTo(BigDecimal.ZERO) == 0) {
			minValue = new BigDecimal("0.0000000001");
		} else if (minValue.compareTo(BigDecimal.valueOf(9999999999999L))==0) {
			minValue = new BigDecimal("0.0000000001");
		}
		avgValue = SrcRankFacade.calcAverageValue(context, bizScoreList, sumValue);
		// With no counted amounts the sum is divided by one, so the base value is zero at scale 6.
		// Otherwise it is the half-down mean; for example, 10 and 15 give 12.500000.
		if(bizScoreList.size() == 0) {
			avgBaseValue = sumBaseValue.divide(BigDecimal.ONE, 6, RoundingMode.HALF_DOWN);
		} else {
			avgBaseValue = sumBaseValue.divide(new BigDecimal(bizScoreList.size()), 6, RoundingMode.HALF_DOWN);
		}
		context.setMaxValue(maxValue);
		context.setMinValue(minValue);
		context.setAvgValue(avgValue);
		context.setSumValue(sumValue);
		context.setBaseValue(avgBaseValue);
	}
}
