/*
 * Adds one scorer sub-entry per scorer row of the context to the context's scorer list. Each entry
 * links to the score task, project, package, item, scheme index and config entry. The step also
 * records each scorer's user id in the context and advances the shared sequence counter. When the
 * context holds earlier scores, a matching previous result is carried over if neither weight nor
 * item score changed.
 */
package kd.scm.src.common.score.push;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.score.SrcScoreTaskContext;

/**
 * 生成打分人分录<br>
 * 生成打分任务的打分人分录数据
 * 
 */
public class SrcScoreTaskCreateScorerSubEntry implements ISrcScoreTaskPush {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcScoreTaskContext pushTaskCtx) {
        createScorerSubEntry(pushTaskCtx);
    }

    protected void createScorerSubEntry(SrcScoreTaskContext pushTaskCtx) {
        for (DynamicObject scoreRow : pushTaskCtx.getScorerRows()) {
            // The row's property at index 1 is read as the user object, and its primary key is
            // cast to Long.
            Long userId = (Long) scoreRow.getDynamicObject(1).getPkValue();
            pushTaskCtx.getUserIds().add(userId);
            DynamicObject scorerObj = new DynamicObject(pushTaskCtx.getScorerType());

            // The sequence counter lives in the context and is advanced after each use, so rows
            // from repeated calls keep increasing numbers.
            scorerObj.set("seq", pushTaskCtx.getScorerSeq());
            pushTaskCtx.setScorerSeq(pushTaskCtx.getScorerSeq() + 1);
            scorerObj.set("scorer", userId);
            // Weight starts at zero; it is not derived here.
            scorerObj.set("scorerweight", BigDecimal.ZERO);
            // parent takes the score task id that the task bill step stores in the context.
            scorerObj.set("parent", pushTaskCtx.getScoretaskId());

            scorerObj.set("project", pushTaskCtx.getProjectId());
            scorerObj.set("package", pushTaskCtx.getPackageId());
            scorerObj.set("purlist", pushTaskCtx.getPurlistId());

            scorerObj.set("indexscore", pushTaskCtx.getScore());
            scorerObj.set("subindex", pushTaskCtx.getSchemeIndex().getLong("id"));
            scorerObj.set("org", pushTaskCtx.getBillObj().getLong("org.id"));
            // 关联的评分人源单分录ID
            scorerObj.set("srcentryid", pushTaskCtx.getConfigObj().getPkValue());
            scorerObj.set("agent", pushTaskCtx.getConfigObj().getLong("agent.id"));
            setPreviousScoreValue(pushTaskCtx, scorerObj);
            pushTaskCtx.getScorerObjs().add(scorerObj);
        }
    }
    
    /**
     * 设置上次打分的结果<br>
     * 如果重新打分，且重新打分前后，该打分项的分值以及打分权重都没有变化的时候，
     * 默认打分关联值，打分值，打分分数与上次打分一致。
     * 
     * @param pushTaskCtx 调用服务插件上下文
     * @param scorerObj   打分人打分结果数据包
     */
    public void setPreviousScoreValue(SrcScoreTaskContext pushTaskCtx, DynamicObject scorerObj){
        // With an empty score map there is nothing to reuse, and the entry keeps its defaults.
        if (pushTaskCtx.getScoreMap().size() > 0) {
			// The key joins package, item, the task's supplier, scheme index id and scorer with
			// underscores; the agent key uses the config's agent in place of the scorer.
			String scorerKey = PdsCommonUtils.buildString(pushTaskCtx.getPackageId(), "_", pushTaskCtx.getPurlistId(),
					"_", pushTaskCtx.getScoreTaskObj().get("supplier"), "_", pushTaskCtx.getSchemeIndex().getLong("id"),
					"_", scorerObj.get("scorer"));
			String agentKey = PdsCommonUtils.buildString(pushTaskCtx.getPackageId(), "_", pushTaskCtx.getPurlistId(),
					"_", pushTaskCtx.getScoreTaskObj().get("supplier"), "_", pushTaskCtx.getSchemeIndex().getLong("id"),
					"_", pushTaskCtx.getConfigObj().getLong("agent.id"));
            // 获取打分人的历史打分记录
        	DynamicObject preScorerObj = (DynamicObject)pushTaskCtx.getScoreMap().get(scorerKey);
            // An entry scored by the agent is found through the agent key when none exists under
            // the scorer.
            if(null==preScorerObj) {
        		//通过经办获取
        		preScorerObj = (DynamicObject)pushTaskCtx.getScoreMap().get(agentKey);
            }
            if (null != preScorerObj) {
                BigDecimal weight1 = preScorerObj.getBigDecimal("entryid.weight");// 上次打分的打分权重
                BigDecimal weight2 = pushTaskCtx.getIndexEntryObj().getBigDecimal("weight");// 最新的打分权重
                BigDecimal indexscore1 = preScorerObj.getBigDecimal("indexscore");// 上次打分的打分项分值
                BigDecimal indexscore2 = scorerObj.getBigDecimal("indexscore");// 最新的打分项分值
                // Values carry over only if both match by compareTo, so 50 and 50.00 count as
                // equal; a changed weight or item score leaves these fields unset.
                if (weight1.compareTo(weight2) == 0 && indexscore1.compareTo(indexscore2) == 0) {// 权重分没变化，打分项分值没变化
                    scorerObj.set("value", preScorerObj.get("value"));// 打分关联值
                    scorerObj.set("score", preScorerObj.get("score"));// 打分分数
                    scorerObj.set("scorerscore", preScorerObj.get("scorerscore"));// 打分值
                    scorerObj.set("note", preScorerObj.get("note"));// 备注
                }
            }
        }
    }

}
