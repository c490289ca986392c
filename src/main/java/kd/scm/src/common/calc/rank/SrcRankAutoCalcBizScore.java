/*
 * Computes the automatic system score for the current row of a ranking calculation by comparing
 * the current bid amount with the current base amount. process decides once per global context
 * whether this class matches the source type and flow. It caches "1" or "0" there, so later rows
 * skip the match, and then calls calcBizScore. calcBizScore picks a formula by rank calculation
 * type and score formula, records the parts of the formula through updateCurrValue, clamps the
 * result and stores it as the current business score.
 */
package kd.scm.src.common.calc.rank;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.src.common.calc.SrcCalcContext;
import kd.scm.src.common.calc.SrcCalcHelper;

/**
 * 寻源排名业务评分自动计算
 */
public class SrcRankAutoCalcBizScore implements ISrcRankCoreCalc {
    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcCalcContext context) {
        String isRankAutoCalcBizScore = context.getGlobalContext().getIsRankAutoCalcBizScore();
        // A null flag means no row has been checked yet. Once set, the cached value decides for
        // every later row in the same global calculation.
        if (null == isRankAutoCalcBizScore) {
            isRankAutoCalcBizScore = ExtFilterUtils.isMatchSourceTypeAndSourceFlow(SrcCalcHelper.convertContext(context),
                    this.getClass().getName(), "SrcRankAutoCalcBizScore") ? "1" : "0";
            context.getGlobalContext().setIsRankAutoCalcBizScore(isRankAutoCalcBizScore);
        }
        if ("1".equals(isRankAutoCalcBizScore)) {
            calcBizScore(context);
        }
    }

    /**
     * 计算系统评分
     */
    protected void calcBizScore(SrcCalcContext context) {
        BigDecimal bizScore = BigDecimal.ZERO;
        BigDecimal onehundred = new BigDecimal("100");
        // 标准值
        BigDecimal basevalue = context.getBaseScore();
        // The separate business base score is used only by the decreasing formula of types 5 and
        // 6. Without by-ratio it equals the standard value.
        BigDecimal bizBaseScore = context.isByBizRatio() ? context.getBizBaseScore() : basevalue;
        // 计算因子 - 系数
        BigDecimal scorePara = context.getScorePara();
        // 计算因子 - 超过系数
        BigDecimal scorePara2 = context.getSchemeObj().getBigDecimal("scorepara2");
        // A zero excess coefficient is treated as 1 so scores above the standard still decrease.
        if (scorePara2.compareTo(BigDecimal.ZERO) == 0) {
            scorePara2 = new BigDecimal(1);
        }

        BigDecimal bizAmount = context.getCurrBizAmount();
        BigDecimal baseAmount = context.getCurrBaseAmount();
        // 计算差值比例
        BigDecimal value = bizAmount.subtract(baseAmount).multiply(onehundred);
        if (baseAmount.compareTo(BigDecimal.ZERO) != 0) {
            value = value.divide(baseAmount, 6, RoundingMode.HALF_DOWN);
        }
        value = value.abs();

        // A zero denominator gives a ratio of 0. For 110 against 100, base/bid is 0.909091 and
        // bid/base is 1.100000.
        BigDecimal baseBizRatio = bizAmount.compareTo(BigDecimal.ZERO) != 0 ? baseAmount.divide(bizAmount, 6, RoundingMode.HALF_DOWN) : BigDecimal.ZERO;// 标准值/报价值
        BigDecimal bizBaseRatio = baseAmount.compareTo(BigDecimal.ZERO) != 0 ? bizAmount.divide(baseAmount, 6, RoundingMode.HALF_DOWN) : BigDecimal.ZERO;// 报价值/标准值

        // 重置基础系统评分变量
        SrcCalcHelper.updateCurrValue(context, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);

        // 排名计算规格
        switch (context.getRankCalcType()) {
            // Direct scoring scales the standard by base/bid. With a standard of 50 and the
            // numbers above it gives 45.45455. The decreasing formula with a coefficient of 0.5
            // gives 50 - 10 × 0.5 = 45.
            case "1": // 费率基准，规格中基准系统评分与标准值无关
            case "4":
                if ("1".equals(context.getScoreFormula())) { // 直接赋分
                    bizScore = basevalue.multiply(baseBizRatio);
                    SrcCalcHelper.updateCurrValue(context, basevalue, baseBizRatio, BigDecimal.ZERO, BigDecimal.ZERO);
                } else if ("2".equals(context.getScoreFormula())) { // 递减
                    bizScore = basevalue.subtract(value.multiply(scorePara));
                    SrcCalcHelper.updateCurrValue(context, basevalue, value, scorePara, value.multiply(scorePara).negate());
                }
                break;
            // Direct scoring here uses bid/base instead, so the same inputs give 50 × 1.1 = 55,
            // rewarding higher bids.
            case "2": // 保本基准
                if ("1".equals(context.getScoreFormula())) { // 直接赋分
                    bizScore = basevalue.multiply(bizBaseRatio);
                    SrcCalcHelper.updateCurrValue(context, basevalue, bizBaseRatio, BigDecimal.ZERO, BigDecimal.ZERO);
                } else if ("2".equals(context.getScoreFormula())) { // 递减
                    bizScore = basevalue.subtract(value.multiply(scorePara));
                    SrcCalcHelper.updateCurrValue(context, basevalue, value, scorePara, value.multiply(scorePara).negate());
                }
                break;
            // Whether the bid exceeds the base picks the ratio for direct scoring and the
            // coefficient for decreasing scoring. A bid equal to the base counts as not exceeding
            // it.
            case "3": // 保本基准，报价值小于标准值与保本基准一致，报价值大于标准值与费率基准一致
                if ("1".equals(context.getScoreFormula())) { // 直接赋分
                    if (bizAmount.compareTo(baseAmount) <= 0) { // 未超过标准值
                        bizScore = basevalue.multiply(bizBaseRatio);
                    } else { // 超过标准值
                        bizScore = basevalue.multiply(baseBizRatio);
                    }
                    // 更新当前系统评分变量
                    SrcCalcHelper.updateCurrValue(context, basevalue, bizBaseRatio, BigDecimal.ZERO, BigDecimal.ZERO);
                } else if ("2".equals(context.getScoreFormula())) { // 递减
                    if (bizAmount.compareTo(baseAmount) <= 0) { // 未超过标准值
                        bizScore = basevalue.subtract(value.multiply(scorePara));
                        // 更新当前系统评分变量
                        SrcCalcHelper.updateCurrValue(context, basevalue, value, scorePara, value.multiply(scorePara).negate());
                    } else { // 超过标准值
                        bizScore = basevalue.subtract(value.multiply(scorePara2));
                        SrcCalcHelper.updateCurrValue(context, basevalue, value, scorePara2, value.multiply(scorePara2).negate());
                    }
                }
                break;
            // The decreasing formula starts from the business base score. It adds deviation times
            // coefficient at or below the standard and subtracts deviation times the excess
            // coefficient above it. For example, a base score of 40, a bid of 90 against 100 and a
            // coefficient of 0.5 give 45. By-ratio caps this at a positive maximum such as 44, or
            // lifts an over-standard score to a positive minimum.
            case "5": // 标准基准，规格中基准系统评分与标准值有关，规则等同于费率基准，比例基于当前计算值
            case "6":
                if ("1".equals(context.getScoreFormula())) { // 直接赋分
                    bizScore = basevalue.multiply(bizBaseRatio);
                    // 更新当前系统评分变量
                    SrcCalcHelper.updateCurrValue(context, basevalue, bizBaseRatio, BigDecimal.ZERO, BigDecimal.ZERO);
                } else if ("2".equals(context.getScoreFormula())) { // 递减
                    if (bizAmount.compareTo(baseAmount) <= 0) { // 未超过标准值
                        bizScore = bizBaseScore.add(value.multiply(scorePara)); // 更新当前系统评分变量
                        SrcCalcHelper.updateCurrValue(context, bizBaseScore, value, scorePara, value.multiply(scorePara));
                        if (context.isByBizRatio()) {
                            if (context.getBizMaxScore().compareTo(BigDecimal.ZERO) > 0 && bizScore.compareTo(context.getBizMaxScore()) > 0) {
                                bizScore = context.getBizMaxScore();
                            }
                        }
                    } else { // 超过标准值
                        bizScore = bizBaseScore.subtract(value.multiply(scorePara2));
                        // 更新当前系统评分变量
                        SrcCalcHelper.updateCurrValue(context, bizBaseScore, value, scorePara2, value.multiply(scorePara2).negate());
                        if (context.isByBizRatio()) {
                            if (context.getBizMinScore().compareTo(BigDecimal.ZERO) > 0 && bizScore.compareTo(context.getBizMinScore()) < 0) {
                                bizScore = context.getBizMinScore();
                            }
                        }
                    }
                }
                break;
            // Any other rank type keeps the initial score of zero.
            default:
                break;
        }
        // With the non-negative option, a zero or negative score becomes zero.
        if (bizScore.compareTo(BigDecimal.ZERO) <= 0 && context.getSchemeObj().getBoolean("isnonnegative")) {
            bizScore = BigDecimal.ZERO;
        }
        // 当前系统评分为最大时，取0
        if (bizScore.abs().compareTo(BigDecimal.valueOf(999999)) >= 0) {
            bizScore = BigDecimal.ZERO;
        }
        context.setCurrBizScore(bizScore);
    }

}
