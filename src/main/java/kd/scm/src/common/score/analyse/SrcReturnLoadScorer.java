/*
 * Loads the selected details that are already scored, from the evaluation or the score detail
 * entity. It copies the reason from each page row onto the matching detail, and leaves the array
 * in the context's scorer map under "scorer" for the return handlers that follow.
 */
package kd.scm.src.common.score.analyse;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.src.common.score.SrcScoreContext;

/**
 * @description 评标评分统计结果详情页-退回重评取所选的已评分明细，放入评委数据（scorer），供后续校验和处理
 */
public class SrcReturnLoadScorer implements ISrcScoreReturnVerify {

    private static final long serialVersionUID = 1L;

    /**
     * Only rows already scored can be returned; with none among the selection the return stops here.
     */
    @Override
    public void process(SrcScoreContext context) {
        String entityName = context.isEvaluate() ? "src_evaluateanalyse" : "src_scoreanalyse";
        // Selected ids that are not yet scored are dropped silently. The step fails only when none
        // of the selection is scored.
        QFilter qfilters = new QFilter("id", "in", context.getObjects()).and("scored", "=", "1");
        DynamicObject[] scorerObjs = BusinessDataServiceHelper.load(entityName,
            DynamicObjectUtil.getSelectfields(entityName, false), qfilters.toArray());
        if (scorerObjs.length == 0) {
            context.setVerifySucced(false);
            context.setVerifyMessage(ResManager.loadKDString("所选记录尚未评分。", "SrcReturnLoadScorer_0",
                "scm-src-common", new Object[0]));
            return;
        }
        // The reason typed on the page goes with the rows, which the handlers save back.
        for (DynamicObject row : context.getView().getModel().getEntryEntity("entryentity")) {
            for (DynamicObject scorerObj : scorerObjs) {
                // Page rows are matched to details by detailid.id. Every pair is compared, so the
                // work grows as page rows times loaded details.
                if (scorerObj.getLong("id") == row.getLong("detailid.id")) {
                    scorerObj.set("reason", row.getString("reason"));
                }
            }
        }
        context.getScorerMap().put("scorer", scorerObjs);
    }
}
