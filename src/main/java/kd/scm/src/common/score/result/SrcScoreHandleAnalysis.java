/*
 * After a submit, recomputes sumscore for every scoring task in the submitted projects from its
 * scored src_scoreanalyse rows, then saves those tasks.
 */
package kd.scm.src.common.score.result;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.score.SrcScoreContext;

/**
 * 供应商评分明细均数算定：每张评分任务的得分（sumscore）为各评委已评分明细合计按评委权重的加权平均；
 * 评委得分已乘以其权重（权重为评委权重/100，未设置时为1），所以除以权重之和，未设权重时即为算术平均
 */
public class SrcScoreHandleAnalysis implements ISrcScoreCommitScore {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcScoreContext context) {
		Set<Long> projectSet = context.getProjectSet();
		// Without a project set from the commit step, the context's single project is used; with
		// neither, the step does nothing.
		if ((null == projectSet || projectSet.isEmpty()) && context.getProjectId() > 0) {
			projectSet = PdsCommonUtils.buildSet(context.getProjectId());
		}
		if (null == projectSet || projectSet.isEmpty()) {
			return;
		}
		QFilter qfilter = new QFilter("project", "in", projectSet);
		qfilter.and("scored", "=", "1");
		qfilter.and("billid.bizstatus", "!=", "E");
		// 任务ID -> 评委ID -> 评委得分合计；任务ID -> 评委ID -> 评委权重
		Map<Long, Map<Long, BigDecimal>> taskScorerMap = new HashMap<>(16);
		Map<Long, Map<Long, BigDecimal>> taskWeightMap = new HashMap<>(16);
		for (DynamicObject row : QueryServiceHelper.query("src_scoreanalyse", "billid,scorer,scorerscore,scorerweight", qfilter.toArray())) {
			// Rows of one scorer on one task are added together, giving each scorer a single total
			// per task.
			taskScorerMap.computeIfAbsent(row.getLong("billid"), key -> new HashMap<>(8))
				.merge(row.getLong("scorer"), row.getBigDecimal("scorerscore"), BigDecimal::add);
			BigDecimal weight = row.getBigDecimal("scorerweight").divide(BigDecimal.valueOf(100));
			// Each of a scorer's rows overwrites that scorer's weight, so the last row read
			// decides it. A weight of 0 or less counts as 1.
			taskWeightMap.computeIfAbsent(row.getLong("billid"), key -> new HashMap<>(8))
				.put(row.getLong("scorer"), weight.signum() > 0 ? weight : BigDecimal.ONE);
		}
		if (taskScorerMap.isEmpty()) {
			return;
		}
		DynamicObject[] taskObjs = BusinessDataServiceHelper.load("src_scoretask", "sumscore",
				new QFilter[] { new QFilter("id", "in", new HashSet<>(taskScorerMap.keySet())) });
		List<DynamicObject> saveObjs = new ArrayList<>(taskObjs.length);
		for (DynamicObject taskObj : taskObjs) {
			BigDecimal sum = taskScorerMap.get(taskObj.getLong("id")).values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
			BigDecimal weights = taskWeightMap.get(taskObj.getLong("id")).values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
			// Example: scorer A totals 40 with weight 60 and scorer B totals 30 with weight 40.
			// The sum is 70, the weights are 0.6 + 0.4 = 1.0, and sumscore is 70.000000. Two
			// unweighted scorers at 80 and 70 give 150 / 2 = 75.000000.
			taskObj.set("sumscore", sum.divide(weights, 6, RoundingMode.HALF_UP));
			saveObjs.add(taskObj);
		}
		PdsCommonUtils.saveDynamicObjects(saveObjs);
	}
}
