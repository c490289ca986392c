/*
 * Scores the current row from the values SrcScoreCalcPrepare placed on the context. It first asks
 * SrcScoreFacade for a combined score; when that is negative, it falls back to the entered value,
 * checked against the index score. It then stores the row score and the scorer's weighted score,
 * and either marks the row scored or records a verification message.
 */
package kd.scm.src.common.score.process;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.scm.src.common.score.SrcScoreContext;
import kd.scm.src.common.score.SrcScoreFacade;

/**
 * 计算总得分
 */
public class SrcScoreCalcScore implements ISrcScoreCalcScore {

    @Override
    public void process(SrcScoreContext context) {
        calculateScore(context);
    }

    protected void calculateScore(SrcScoreContext context) {
        // 计算得出综合得分
        BigDecimal value = SrcScoreFacade.autoScoreForScoreAssist(context);
        if (value.compareTo(BigDecimal.ZERO) < 0) {
            // 不能获取综合评审，则按指标重新计算：
            // 标准属性为1时：有公式按公式计算，否则取输入的值（不小于0时）
            // 其它：输入值*指标得分系数 不大于指标分值时取输入的值，
            // 否则提示：“第XX行 得分不能大于指标分值。”

            if (context.getProperty().equals("1")) {
                // 实际值对应的分值
                if (context.isFormula()) {
                    // 公式指标
                    value = getScoreByFormula(context.getValue());
                } else {
                    // 实际值
                    if (context.getValue().compareTo(BigDecimal.ZERO) >= 0) {
                        // A negative entered value is not taken, so value keeps the facade's
                        // negative result and the row fails as invalid below.
                        value = context.getValue();
                    }
                }
            } else {
                // Example: value 90 with indexRatio 0.2 and index score 20 gives 18, which is at
                // most 20 and is accepted; value 120 gives 24 and is refused.
                if (context.getValue().multiply(context.getIndexRatio()).compareTo(context.getIndexScore()) <= 0) {
                    value = context.getValue();
                } else {
                    context.setVerifySucced(false);
                    context.setVerifyMessage(String.format(
                        ResManager.loadKDString("第%1$s行 得分不能大于指标分值。", "SrcScoreCalcScore_0", "scm-src-common"),
                        context.getCurrentRowIndex() + 1));
                    // A refused value is not scored, and its message is not replaced by the one below.
                    return;
                }
            }
        }

        // Example: value 90 with indexRatio 0.2 gives a score of 18.
        context.setScore(value.multiply(context.getIndexRatio()));

        // 评分人总得分=指标得分*评分系数*评分人权重
        BigDecimal scorerScore = value.multiply(context.getScorerRatio()).multiply(context.getScorerWeight());
        // Example: value 90, scorerRatio 0.06 (0.2 × 0.3) and weight 0.5 give scorerScore 2.7.
        context.setScorerScore(scorerScore);

        // 得分小于0表示评估值无效
        if (value.compareTo(BigDecimal.ZERO) >= 0) {
            // 被评分人得分
            context.setCalcSucced(true);
            {
                context.setScorerScored(true);
            }

        } else {
            // Score and scorerScore are already set from the negative value here, while calcSucced
            // and scorerScored keep their prior values, false after SrcScoreCalcPrepare's
            // defaults.
            context.setVerifySucced(false);
            context.setVerifyMessage(ResManager.loadKDString("评估值无效，请重新输入。", "SrcScoreCalcScore_1", "scm-src-common"));
        }
    }

    /**
     * 供定制开发覆写。当前实现是返回输入的值
     * 
     * @param value
     * @return
     */
    protected BigDecimal getScoreByFormula(BigDecimal value) {
        return value;
    }

}
