/*
 * Auto-scores every score detail row of a project and saves the rows that received a score.
 * autoScoreForProject loads the rows and batch-loads index rules, index objects and auto-got
 * values into the shared context. For each row it then resets and refills the context, lets
 * SrcScoreFacade.autoScoreForIndex choose a score, and copies that score and its weighted forms
 * onto the row. Scored rows are saved in one call and a count message is set; when none scored,
 * process sets a no-match message instead. The same context is reused for every row, so per-row
 * fields must be reset before each index.
 */
package kd.scm.src.common.score.autoscore;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.score.SrcScoreContext;
import kd.scm.src.common.score.SrcScoreFacade;
import kd.scm.src.common.score.SrcScoreHelper;

/**
 * 评分：自动评分
 *
 */
public class SrcAutoScoreForProject implements ISrcAutoScore{

    private static final long serialVersionUID = 1L;

    /**
     * 自动评分
     */
    @Override
    public void process(SrcScoreContext context) {
        autoScoreForProject(context);

        if (!context.isAutoScored()) {
            context.setAutoScoreMessage(ResManager.loadKDString("没有符合自动评分的指标。", "SrcAutoScoreForProject_0", "scm-src-common", new Object[0]));
        }

    }

    /**
     * 自动评分，项目维度调用
     *
     * @param context
     */
    protected void autoScoreForProject(SrcScoreContext context) {
        DynamicObject[] scoreRows = SrcScoreFacade.getScoreDetailRows(context);
        if (scoreRows == null || scoreRows.length == 0) {
            return;
        }
        //评分规则，取值插件，值批量加载
        SrcScoreFacade.getIndexRuleMap(context, scoreRows);
        // These loads run once before the loop; initScoreContext then reads
        // context.getIndexRuleMap() for every row.
        SrcScoreFacade.getIndexObjMap(context, scoreRows);
        SrcScoreFacade.autoGetIndexValue(context, scoreRows);

        //循环处理记录
        List<DynamicObject> scoreObjs = new ArrayList<>(scoreRows.length);
        for (DynamicObject scoreRow : scoreRows) {
            //初始化context数据
            initScoreContext(context, scoreRow);
            SrcScoreFacade.autoScoreForIndex(context);
            setIndexScoreValue(context, scoreObjs, scoreRow);
        }
        if (scoreObjs != null && scoreObjs.size() > 0) {
            // Only rows that setIndexScoreValue collected are saved, so the count in the message
            // equals the number of rows written.
            SaveServiceHelper.save(scoreObjs.toArray(new DynamicObject[scoreObjs.size()]));

            context.setAutoScored(true);

            context.setAutoScoreMessage(
                    String.format(
                            ResManager.loadKDString("共自动评分：%1$s 个指标。", "SrcAutoScoreForProject_1",
                                    "scm-src-common",
                                    new Object[0]),
                            scoreObjs.size()));

        }
    }

    /**
     * 初始化评分，批量初始化 评分项
     *
     * @param context
     * @param scoreRow
     */
    protected void initScoreContext(SrcScoreContext context, DynamicObject scoreRow) {

        // Clears the values left by the previous row, so its score, value or note cannot carry
        // into this index.
        context.setAutoScored(false);
        context.setNumValue(null);
        context.setTxtValue(null);
        context.setValue(BigDecimal.ZERO);
        context.setScore(BigDecimal.ZERO);
        context.setNote("");

        // Cleared before SrcScoreHelper.getIndexObj, so this row does not inherit the previous
        // row's index object.
        context.setIndexObj(null);
        long indexId = scoreRow.getLong("entryid.indexlib.id");
        context.setIndexId(indexId);
        SrcScoreHelper.getIndexObj(context);

        long indexF7Id = scoreRow.getLong("entryid.index.id");
        context.setIndexF7Id(indexF7Id);
        // The property comes from the index object when there is one; otherwise it comes from the
        // first rule for this indexF7Id. When neither exists, setProperty is not called for this
        // row.
        if (null != context.getIndexObj()) {
            context.setProperty(context.getIndexObj().getString("property"));
        } else if ((null != context.getIndexRuleMap().get(indexF7Id)) && (null != context.getIndexRuleMap().get(indexF7Id).get(0))) {
            context.setProperty(context.getIndexRuleMap().get(indexF7Id).get(0).getString("entryid.property"));
        }
        long supplierId = scoreRow.getLong("billid.supplier.id");
        context.setBillId(SrmCommonUtil.getPkValue(scoreRow.getDynamicObject("project")));
        context.setSupplierId(supplierId);

        // Runs after the index, bill and supplier ids above are set on the context.
        SrcScoreHelper.getIndexValue(context);

        // A missing scoremethod falls back to "1".
        String scoreMethod = PdsCommonUtils.object2String(scoreRow.getString("index.scoremethod"), "1");
        context.setScoreMethod(scoreMethod);
        // Only method "3" reads index.schemescore. A value of zero or below is replaced by 100,
        // and every other method uses 100.
        BigDecimal schemeScore = BigDecimal.valueOf(100L);
        if ("3".equals(scoreMethod)) {
            schemeScore = scoreRow.getBigDecimal("index.schemescore");
            if (schemeScore.compareTo(BigDecimal.ZERO) <= 0) {
                schemeScore = BigDecimal.valueOf(100L);
            }
        }
        //schemeScore=0,默认赋值为100
        if (schemeScore.compareTo(BigDecimal.ZERO) == 0) {
            schemeScore = BigDecimal.valueOf(100L);
        }
        // classRatio is billid.indexscore divided by schemeScore to 10 decimals. For example, an
        // indexscore of 30 with the default 100 gives 0.3000000000.
        BigDecimal classRatio = scoreRow.getBigDecimal("billid.indexscore").divide(schemeScore, 10, BigDecimal.ROUND_HALF_DOWN);
        context.setClassRatio(classRatio);

        BigDecimal indexScore = scoreRow.getBigDecimal("indexscore");
        context.setIndexScore(indexScore);
        BigDecimal indexRatio = BigDecimal.ONE;
        // Method "1" gives indexscore/100 (25 gives 0.25). Method "2" gives a weight of 1. Method
        // "3" gives indexscore/schemeScore (20 of 50 gives 0.4). Any other code keeps 1.
        switch (scoreMethod) {
            case "1":
                indexRatio = indexScore.divide(BigDecimal.valueOf(100L));
                break;
            case "2":
                indexRatio = BigDecimal.ONE;
                break;
            case "3":
                indexRatio = indexScore.divide(schemeScore, 10, BigDecimal.ROUND_HALF_DOWN);
                break;
            default:
                break;
        }
        context.setIndexRatio(indexRatio);
        // scorerRatio is indexRatio times classRatio, for example 0.25 × 0.3 = 0.075.
        BigDecimal scorerRatio = indexRatio.multiply(classRatio);
        context.setScorerRatio(scorerRatio);
    }

    /**
     * 设置评分结果， 到动态对象集合
     *  @param context
     * @param scoreObjs
     * @param scoreRow
     */
    public void setIndexScoreValue(SrcScoreContext context, List<DynamicObject> scoreObjs, DynamicObject scoreRow) {
        // Rows that no plugin scored are neither changed nor saved.
        if (!context.isAutoScored()) {
            return;
        }
        // The raw score goes to value, score times indexRatio goes to score, and score times
        // scorerRatio goes to scorerscore. For example, a raw 80 with ratios 0.25 and 0.075 stores
        // 80, 20 and 6.
        BigDecimal score = context.getScore().multiply(context.getScorerRatio());
        scoreRow.set("value", context.getScore());
        scoreRow.set("score", context.getScore().multiply(context.getIndexRatio()));
        scoreRow.set("scorerscore", score);
        scoreRow.set("isautoscore", Boolean.TRUE);
        scoreRow.set("note", context.getNote());
        scoreRow.set("scored", Boolean.TRUE);

        // The row is collected here for the single batch save in autoScoreForProject.
        scoreObjs.add(scoreRow);
    }
}
