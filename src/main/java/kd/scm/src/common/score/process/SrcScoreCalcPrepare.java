/*
 * First calculation step for one score row: it resets the context's result fields, then copies the
 * current row's index settings, weights and entered value into the context and derives the ratios
 * that SrcScoreCalcScore reads. Scoring method 1 scales by index score/100, while methods 2 and 3
 * use ratio 1; the category share is the index weight over the scheme score. It also builds the
 * calculation text shown for the row. Without a current row only the defaults are set.
 */
package kd.scm.src.common.score.process;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.score.SrcScoreContext;
import kd.scm.src.common.score.SrcScoreHelper;

public class SrcScoreCalcPrepare implements ISrcScoreCalcPrepare {

    @Override
    public void process(SrcScoreContext context) {
        // 缺省值
        prepareDefaultValue(context);

        // 综合评分及校验
        prepareCalcData(context);
    }

    protected void prepareDefaultValue(SrcScoreContext context) {
        // These defaults mean not calculated, not scored, veto code 9 and score -1, and they stay
        // in place when no row is present or a later step stops early.
        context.setCalcSucced(false);
        context.setScorerScored(false);
        context.setScorerVeto("9");
        context.setScore(BigDecimal.valueOf(-1));
        context.setScorerScore(BigDecimal.ZERO);
    }

    protected void prepareCalcData(SrcScoreContext context) {
        DynamicObject scoreRow = context.getCurrentScoreRow();
        if (scoreRow == null) {
            return;
        }

        long indexLibId = scoreRow.getLong("index.indexlib.id");
        context.setIndexId(indexLibId);

        // getIndexObj receives the context after the index id is stored, so setIndexId must come
        // first.
        SrcScoreHelper.getIndexObj(context);

        // 标准属性
        String property = scoreRow.getString("index.property");
        context.setProperty(property);

        // 公式
        boolean isFormula = scoreRow.getBoolean("index.isformula");
        context.setFormula(isFormula);

        // 计分方式
        String scoreMethod = PdsCommonUtils.object2String(scoreRow.get("index.scoremethod"), "1");
        // "1" is passed as the fallback when the row has no scoring method.
        context.setScoreMethod(scoreMethod);

        // 类目占比=指标分类权重/方案总分（零分的就使用100默认值，避免除零的异常）
        BigDecimal schemeScore = BigDecimal.valueOf(100);
        if ("3".equals(scoreMethod)) {
            // 评审基准得分，不大于0时使用默认值100
            schemeScore = scoreRow.getBigDecimal("index.schemescore");
            if (schemeScore.compareTo(BigDecimal.ZERO) <= 0) {
                schemeScore = BigDecimal.valueOf(100);
            }
        }

        if (schemeScore.compareTo(BigDecimal.ZERO) == 0) {
            schemeScore = BigDecimal.valueOf(100);
        }
        // Example: indexweight 30 with scheme score 100 gives classRatio 0.3, kept to 10 decimals.
        BigDecimal classRatio = scoreRow.getBigDecimal("indexweight").divide(schemeScore, 10, RoundingMode.HALF_DOWN);
        context.setClassRatio(classRatio);

        // 得分
        BigDecimal indexScore = scoreRow.getBigDecimal("index.score");
        context.setIndexScore(indexScore);

        // 指标得分系数=指标得分/100【计分方式：指标基准分】
        // 指标得分系数=1【计分方式：评审基准分】
        // 指标得分系数=1【计分方式：等级评分】
        BigDecimal indexRatio = BigDecimal.ONE;
        switch (scoreMethod) {
            case "1":
                // Example: index score 20 gives indexRatio 0.2; dividing by 100 always terminates,
                // so no scale is needed.
                indexRatio = indexScore.divide(BigDecimal.valueOf(100));
                break;
            case "2":
                indexRatio = BigDecimal.ONE;
                break;
            case "3":
                indexRatio = BigDecimal.ONE;
                break;
            default:
                break;
        }
        context.setIndexRatio(indexRatio);

        // 评分系数=指标得分系数*类目占比
        BigDecimal scorerRatio = indexRatio.multiply(classRatio);
        if (scorerRatio.compareTo(BigDecimal.ZERO) == 0) {
            // 不做任何处理
        }
        context.setScorerRatio(scorerRatio);

        // 评分人权重
        BigDecimal scorerWeight = scoreRow.getBigDecimal("scorerweight").divide(BigDecimal.TEN.multiply(BigDecimal.TEN));
        // scorerweight is a percentage, so 50 becomes 0.5; zero or a negative weight counts as
        // full weight 1.
        if (scorerWeight.compareTo(BigDecimal.ZERO) <= 0) {
            scorerWeight = BigDecimal.ONE;
        }
        context.setScorerWeight(scorerWeight);

        String txtValue = scoreRow.getString("value");
        context.setTxtValue(txtValue);

        // A null or empty value counts as 0; any other text must parse as a number. The same value
        // is stored as both value and numValue.
        BigDecimal value = txtValue == null ? BigDecimal.ZERO
            : txtValue.length() <= 0 ? BigDecimal.ZERO : new BigDecimal(txtValue);
        context.setValue(value);
        context.setNumValue(value);

        context.setNote(scoreRow.getString("note"));

        BigDecimal lowValue = (BigDecimal) scoreRow.get("index.lowvalue");
        context.setLowValue(lowValue);

        BigDecimal hightValue = (BigDecimal) scoreRow.get("index.hightvalue");
        context.setHightValue(hightValue);

        // 计算明细
        StringBuilder sbValue = new StringBuilder().append(value);
        BigDecimal calcValue = value;
        // Example for method 1: value 8 with index score 20 gives sbValue "8×20/100=1.60" and
        // calcValue 1.6; other methods keep calcValue equal to value and sbValue holds only the
        // value.
        if ("1".equals(context.getScoreMethod())) {
            // 得分值*指标分值/100
            calcValue = value.multiply(indexScore.divide(BigDecimal.TEN).divide(BigDecimal.TEN));
            // 乘号
            sbValue.append('\u00d7');
            sbValue.append(String.valueOf(indexScore.setScale(0, RoundingMode.HALF_UP)));
            sbValue.append("/100=");
            sbValue.append(String.valueOf(calcValue.setScale(2, RoundingMode.HALF_UP)));
        }
        context.setSbValue(sbValue);
        context.setCalcValue(calcValue);

    }

}
