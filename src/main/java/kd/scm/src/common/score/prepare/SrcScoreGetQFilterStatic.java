/*
 * Narrows the score detail query to rows the current user scores or acts as agent for, on tasks
 * whose status is not E. When given, it also narrows by the page's basetype parameter and by the
 * context project.
 */
package kd.scm.src.common.score.prepare;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.score.SrcScoreContext;

/**
 * 评分数据的基本过滤：当前用户作为评委或经办、未作废的评分任务，按界面参数的评分类型及项目过滤
 */
public class SrcScoreGetQFilterStatic implements ISrcScoreGetQFilter {

	private static final long serialVersionUID = 1L;

	@Override
	public QFilter buildQFilter(SrcScoreContext context, QFilter qfilter) {
		long userId = RequestContext.get().getCurrUserId();
		// Scorer and agent are joined in their own nested filter, so the OR does not spread to the
		// AND conditions added after it.
		qfilter.and(new QFilter("scorer", "=", userId).or("agent", "=", userId));
		qfilter.and("billid.bizstatus", "!=", "E");
		String baseType = null == context.getParamMap() ? "" : PdsCommonUtils.object2String(context.getParamMap().get("basetype"), "");
		if (StringUtils.isNotBlank(baseType)) {
			qfilter.and("billid.basetype", "=", baseType);
		}
		if (context.getProjectId() > 0) {
			qfilter.and("project", "=", context.getProjectId());
		}
		return qfilter;
	}
}
