/*
 * Builds query filters for a project's score details, adding the score type and the scored flag
 * from page parameters. It also narrows a set of project ids to the ones the current user created.
 */
package kd.scm.src.common.score.scorerfilter;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 评委过滤：项目的评分明细按评分类型及是否已评分过滤；当前用户管理的项目
 */
public class SrcScorerFilterFacade {

	/**
	 * 项目评分明细的评委过滤条件，参数：basetype 评分类型，scorerscored 是否已评分
	 */
	public static QFilter getScorerFilterByProjectId(long projectId, Map<String, Object> paramMap) {
		QFilter qfilter = new QFilter("project", "=", projectId);
		qfilter.and("billid.bizstatus", "!=", "E");
		// A key that is absent or mapped to null adds no condition. A value that is present is
		// compared as text.
		if (null != paramMap && null != paramMap.get("basetype")) {
			qfilter.and("billid.basetype", "=", PdsCommonUtils.object2String(paramMap.get("basetype"), ""));
		}
		if (null != paramMap && null != paramMap.get("scorerscored")) {
			qfilter.and("scorerscored", "=", PdsCommonUtils.object2String(paramMap.get("scorerscored"), ""));
		}
		return qfilter;
	}

	/**
	 * 项目中当前用户创建（管理）的项目
	 */
	public static Set<Long> getManageProjectIds(Set<Long> projectIds, Map<String, Object> paramMap) {
		QFilter qfilter = new QFilter("id", "in", projectIds);
		qfilter.and("creator", "=", RequestContext.get().getCurrUserId());
		// Only ids whose project the current user created are returned.
		return QueryServiceHelper.query("src_project", "id", qfilter.toArray()).stream().map(e -> e.getLong("id"))
			.collect(Collectors.toSet());
	}
}
