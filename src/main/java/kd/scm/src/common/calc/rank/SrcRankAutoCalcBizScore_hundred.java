/*
 * Scores bids the same way as its parent, but on a fixed standard of 100 and without by-ratio. It
 * caches its match result in its own flag on the global context, while matching on the same
 * SrcRankAutoCalcBizScore key as the parent.
 */
package kd.scm.src.common.calc.rank;

import java.math.BigDecimal;

import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.src.common.calc.SrcCalcContext;
import kd.scm.src.common.calc.SrcCalcHelper;

/**
 * 以百为基础计算评标系统评分
 */
public class SrcRankAutoCalcBizScore_hundred extends SrcRankAutoCalcBizScore {
    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcCalcContext context) {
        String isRankAutoCalcBizScore_hundred = context.getGlobalContext().getIsRankAutoCalcBizScore_hundred();
        if (null == isRankAutoCalcBizScore_hundred) {
            isRankAutoCalcBizScore_hundred = ExtFilterUtils.isMatchSourceTypeAndSourceFlow(SrcCalcHelper.convertContext(context),
                    this.getClass().getName(), "SrcRankAutoCalcBizScore") ? "1" : "0";
            context.getGlobalContext().setIsRankAutoCalcBizScore_hundred(isRankAutoCalcBizScore_hundred);
        }
        if ("1".equals(isRankAutoCalcBizScore_hundred)) {
        	// 以百计算评标系统评分，不开启按比例
        	context.setBaseScore(BigDecimal.TEN.multiply(BigDecimal.TEN));
        	context.setByBizRatio(false);
            calcBizScore(context);
        }
    }
}
