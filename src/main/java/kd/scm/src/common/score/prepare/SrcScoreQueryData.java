/*
 * Runs the score detail query with the select fields and the filter that earlier steps left on the
 * context. It reads the evaluation entity when the context is an evaluation, and stores the rows
 * as the context's score objects.
 */
package kd.scm.src.common.score.prepare;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.src.common.score.SrcScoreContext;

/**
 * 按查询字段及过滤条件查询评分明细（评估评分取评估明细）
 */
public class SrcScoreQueryData implements ISrcScoreQueryData {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcScoreContext context) {
		String entityName = context.isEvaluate() ? "src_evaluateanalyse" : "src_scoreanalyse";
		context.setScoreObjs(QueryServiceHelper.query(entityName, context.getSelectFields().toString(),
				context.getScoreQFilter().toArray()));
	}
}
