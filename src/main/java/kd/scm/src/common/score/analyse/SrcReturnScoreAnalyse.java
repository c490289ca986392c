/*
 * Returns scorer rows for rescoring. For each row in the context's "scorer" array it writes a log
 * copy into a return-record entity, then clears the row's scoring values. It saves both batches,
 * and for bid scoring it also resets the related task score status.
 */
package kd.scm.src.common.score.analyse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SrcClarifyUtils;
import kd.scm.src.common.score.SrcScoreContext;
import kd.scm.src.common.score.SrcScoreFacade;

/**
 * @description 评标评分统计结果详情页-退回重评修改评分数据
 */
public class SrcReturnScoreAnalyse implements ISrcScoreReturnHandle {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcScoreContext context) {
        updateScoreAnalyse(context);
    }

    private void updateScoreAnalyse(SrcScoreContext context) {
        Map<String, DynamicObject[]> scorerMap = context.getScorerMap();
        DynamicObject[] scorerObjs = scorerMap.get("scorer");
        Set<String> excludedFields = new HashSet<>();
        // Filled lazily from the first new log object, since every object of one entity shares its
        // properties; it stays null if the scorer array is empty.
        List<String> properties = null;

        List<DynamicObject> logObjs = new ArrayList<>(scorerObjs.length);
        Set<Long> projectIdSet = new HashSet<>(1);
        Set<Long> scorerIdSet = new HashSet<>(8);
        Set<Long> bidConfigEntryIds = new HashSet<>(8);
        // The view's entity decides both the log entity and whether the task status reset runs at
        // the end.
        boolean isEvaluateScore = SrcScoreFacade.isEvaluateScore(context.getView().getEntityId());
        String entityName = isEvaluateScore ? "src_evaluatereturn" : "src_scorereturn";
        for (DynamicObject scorerObj : scorerObjs) {
            DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject(entityName);
            if (null == properties) {
                properties = DynamicObjectUtil.getDynamicAllProperties(logObj);
            }
            // The copy must come before the resets below so the log keeps the values the scorer
            // gave; the empty excluded set leaves every listed property in the copy.
            PdsCommonUtils.copyDynamicObjectValue(scorerObj, logObj, properties, excludedFields, -1);
            logObj.set("creator", RequestContext.get().getCurrUserId());
            logObjs.add(logObj);

            projectIdSet.add(scorerObj.getLong("project.id"));
            scorerIdSet.add(scorerObj.getLong("scorer.id"));
            // Agent ids share the set with scorer ids, so the reset also covers whoever scored on
            // a scorer's behalf.
            scorerIdSet.add(scorerObj.getLong("agent.id"));
            bidConfigEntryIds.add(scorerObj.getLong("srcentryid"));

            // Flags go back to "0" and numbers to zero, leaving the row as if it had never been
            // scored.
            scorerObj.set("scored", "0");
            scorerObj.set("invalid", "0");
            scorerObj.set("value", 0);
            scorerObj.set("score", 0);
            scorerObj.set("scorerscore", 0);
            scorerObj.set("note", null);
            scorerObj.set("isfitted", "0");
        }

        // Logs are saved before the cleared scorer rows.
        PdsCommonUtils.saveDynamicObjects(logObjs);
        PdsCommonUtils.saveDynamicObjects(scorerObjs);
        if (!isEvaluateScore) {
            // 重置评标任务的开评标/评分状态
            SrcClarifyUtils.setMyTaskScoreStatus(projectIdSet, bidConfigEntryIds, scorerIdSet, null);
        }
    }
}
