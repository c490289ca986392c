/*
 * Writes submitted scores from the context's detail map back to stored review-detail rows, then
 * spreads the results. It loads rows from the evaluate or score analysis entity depending on the
 * context flag and copies the scoring fields onto matching rows. It then sums scorer scores per
 * bill into opinion or suggestion rows, stamps the current user's open tasks as finished and,
 * outside evaluation, sets task score status.
 */
package kd.scm.src.common.score.result;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SrcClarifyUtils;
import kd.scm.src.common.score.SrcScoreContext;

/**
 * 功能描述：更新评审明细Hook
 * 
 */
public class SrcScoreUpdateDetail implements ISrcScoreCommitScore {
	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcScoreContext context) {
		// A null or empty map means nothing was scored, so nothing is loaded or saved.
		if (null == context.getScoreDetailMap() || context.getScoreDetailMap().size() == 0) {
			return;
		}
		
		updateScoreDetail(context);
	}
	
	/**
	 * 方法描述：更新评审明细
	 * @param context
	 */
	protected void updateScoreDetail(SrcScoreContext context) {
		// 获取出现在上下文的明细id
		List<Long> detailIds = new ArrayList<>(context.getScoreDetailMap().size());
		// Map keys are detail ids held as strings; a non-numeric key makes parseLong throw before
		// anything is saved.
		context.getScoreDetailMap().forEach((key, value) -> {
			detailIds.add(Long.parseLong(key));
		});
		String entityName = context.isEvaluate() ? "src_evaluateanalyse" : "src_scoreanalyse";
		String selectFields = DynamicObjectUtil.getSelectfields(entityName, false);
		DynamicObject[] detailObjs = BusinessDataServiceHelper.load(entityName,
				selectFields, new QFilter[] { new QFilter("id", "in", detailIds) });
		if (detailObjs.length == 0) {
			return;
		}
		
		Set<Long> projectIdSet = new HashSet<>(1);
		Set<Long> scorerIdSet = new HashSet<>(8);
		Set<Long> bidConfigEntryIds = new HashSet<>(8);
		Map<Long, BigDecimal> suggestionMap = new HashMap<>(8);
		
		for (DynamicObject detailObj : detailObjs) {
			// Looks up by the row id as a string to match the map keys; rows with no entry stay
			// unchanged but are still saved and still feed the finish-date update.
			DynamicObject scoreObj = (DynamicObject)context.getScoreDetailMap().get(detailObj.getString("id"));
			if (scoreObj != null) {
				projectIdSet.add(scoreObj.getLong("project.id"));
				
				BigDecimal scorerscore = scoreObj.getBigDecimal("scorerscore");
				
				long billId = detailObj.getLong("billid.id");
				// Sums scorer scores per bill: two details of bill 5 scored 3 and 4 leave 7 for
				// bill 5.
				suggestionMap.put(billId, null == suggestionMap.get(billId) ? scorerscore : suggestionMap.get(billId).add(scorerscore));
				
				// Both the scorer and the agent id join the filter set, so suggestion rows and
				// task status are matched for either person.
				scorerIdSet.add(detailObj.getLong("scorer.id"));
				scorerIdSet.add(detailObj.getLong("agent.id"));
				bidConfigEntryIds.add(detailObj.getLong("srcentryid"));
				
				detailObj.set("isfitted", scoreObj.getBoolean("isfitted"));
				detailObj.set("value", scoreObj.getBigDecimal("value"));
				detailObj.set("score", scoreObj.getBigDecimal("score"));
				detailObj.set("scorerveto", scoreObj.getString("scorerveto"));
				detailObj.set("scorerscore", scorerscore);
				detailObj.set("note", scoreObj.getString("note"));
				detailObj.set("reason", scoreObj.getString("reason"));
				detailObj.set("scored", Boolean.TRUE);
			}
		}
		PdsCommonUtils.saveDynamicObjects(detailObjs);
		
		//更新评委意见汇总
		this.updateSuggestionScore(context,projectIdSet, scorerIdSet, suggestionMap);
		
		//设置我的任务完成时间
		this.updateMytaksFinishTime(detailObjs);
		
		// Task score status is set only for scoring, not evaluation, and only after the details
		// are saved.
		if(!context.isEvaluate()){
			//设置我的任务评分状态
			SrcClarifyUtils.setMyTaskScoreStatus(projectIdSet, bidConfigEntryIds, scorerIdSet, null);
		}
	}

	/**
	 * 方法描述：更新评审意见汇总
	 * @param context
	 * @param projectIdSet
	 * @param scorerIdSet
	 * @param suggestionMap
	 */
	public void updateSuggestionScore(SrcScoreContext context, Set<Long> projectIdSet, Set<Long> scorerIdSet,
			Map<Long, BigDecimal> suggestionMap) {
		// Each condition is a separate in-filter, so a row whose bill comes from one detail and
		// whose scorer comes from another still matches.
		QFilter qfilters = new QFilter("billid.project", "in", projectIdSet);
		qfilters.and("billid", "in", suggestionMap.keySet());
		qfilters.and("scorer", "in", scorerIdSet);
		
		String entityName = context.isEvaluate() ? "src_evaluateopinionf7" : "src_scoresuggestionf7";
		String selectFields = DynamicObjectUtil.getSelectfields(entityName, false);
		DynamicObject[]rows = BusinessDataServiceHelper.load(entityName,
				selectFields, qfilters.toArray());
		if (rows.length == 0) {
			return;
		}
		for (DynamicObject row : rows) {
			long billId = row.getLong("billid.id");
			// Bills missing from the map, or whose sum is null, keep their stored scorerscore.
			if(null != suggestionMap.get(billId)){
				row.set("scorerscore", suggestionMap.get(billId));
			}
		}
		
		PdsCommonUtils.saveDynamicObjects(rows);
	}

	/**
	 * 方法描述：我的任务设置完成时间
	 * @param detailObjs
	 */
	public void updateMytaksFinishTime(DynamicObject[] detailObjs) {
		// Takes entry ids from every loaded detail row, including rows that had no map entry.
		Set<Long>srcEntryIds = Arrays.asList(detailObjs).stream().map(e -> e.getLong("srcentryid")).collect(Collectors.toSet());
		
		QFilter qfilters = new QFilter("bidder", "=", RequestContext.get().getCurrUserId());
		qfilters.and("srcentryid", "in", srcEntryIds);
		// Only the current user's tasks with no finish date yet are stamped, so a task that is
		// already finished keeps its first finish time.
		qfilters.and("finishdate", "is null", new Date());
		
		DynamicObject[] mytaskObjs = BusinessDataServiceHelper.load("src_memberclarify",
				"finishdate", qfilters.toArray());
		
		// One timestamp is taken before the loop, so every task stamped in this call gets the same
		// finish time.
		Date finishTime = TimeServiceHelper.now();
		for (DynamicObject mytaskObj : mytaskObjs) {
			mytaskObj.set("finishdate", finishTime);
		}
		PdsCommonUtils.saveDynamicObjects(mytaskObjs);
	}

}
