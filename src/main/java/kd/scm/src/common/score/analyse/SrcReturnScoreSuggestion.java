/*
 * Invalidates the opinion records of returned scorers. It loads records by task id and by scorer
 * or agent, then zeroes the score and clears the valid flag on those whose scorer and task pair
 * matches a returned row. All loaded records are then saved.
 */
package kd.scm.src.common.score.analyse;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.src.common.score.SrcScoreContext;

/**
 * @description 评标评分统计结果详情页-退回重评意见表处理
 */
public class SrcReturnScoreSuggestion implements ISrcScoreReturnHandle {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcScoreContext context) {
        updateScoreSuggestion(context);
    }

    private void updateScoreSuggestion(SrcScoreContext context) {
        // An evaluation context selects the opinion entity; otherwise the suggestion entity is
        // used.
        String entityName = context.isEvaluate() ? "src_evaluateopinionf7" : "src_scoresuggestionf7";
        Map<String, DynamicObject[]> scorerMap = context.getScorerMap();
        DynamicObject[] scorerObjs = scorerMap.get("scorer");
        Set<Long> taskIdSet = Arrays.asList(scorerObjs).stream()
            .map(e -> e.getLong("billid.id")).distinct().collect(Collectors.toSet());
        Set<Long> scorerSet = Arrays.asList(scorerObjs).stream()
            .map(e -> e.getLong("scorer.id")).distinct().collect(Collectors.toSet());
        Set<Long> agentSet = Arrays.asList(scorerObjs).stream()
            .map(e -> e.getLong("agent.id")).distinct().collect(Collectors.toSet());
        // The filter reads billid in tasks AND (scorer in scorers OR agent in agents), so it can
        // load records of other scorer and task pairs; the key check below narrows what is
        // changed.
        QFilter qfilters = new QFilter("billid", "in", taskIdSet)
            .and(new QFilter("scorer", "in", scorerSet).or("agent", "in", agentSet));
        String selectFields = DynamicObjectUtil.getSelectfields(entityName, false);
        DynamicObject[] suggestionObjs = BusinessDataServiceHelper.load(
            entityName, selectFields, qfilters.toArray());
        // 获取与scorer、task匹配数据
        if (suggestionObjs == null || suggestionObjs.length == 0) {
            return;
        }
        // Pairs such as "101_5001" (scorer 101 on task 5001) stop another scorer's record on that
        // task from being reset when only scorer 101 is returned.
        Set<String> keys = Arrays.asList(scorerObjs).stream()
            .map(e -> e.getString("scorer.id") + '_' + e.getString("billid.id")).distinct().collect(Collectors.toSet());
        for (DynamicObject suggestionObj : suggestionObjs) {
            String key = suggestionObj.getString("scorer.id") + '_' + suggestionObj.getString("billid.id");
            if (keys.contains(key)) {
                suggestionObj.set("scorerscore", "0");
                suggestionObj.set("isvalid", "0");
            }
        }
        // Every loaded record is saved, including unmatched ones, which go back unchanged.
        SaveServiceHelper.save(suggestionObjs);
    }
}
