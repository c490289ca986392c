/*
 * Reads a bill's open type and entity name to tell the technical and business sides of a parallel
 * open apart. It also queries the project's open config and its index rows to decide whether the
 * business scoring task can be skipped.
 */
package kd.scm.src.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 评标的公共方法
 */
public class SrcBidAssessUtils {

	/**
	 * 技术、商务并行开标（开标方式4）时的技术评标单据
	 */
	public static boolean isParallelOpenTec(DynamicObject billObj) {
		return isParallelOpen(billObj, "src_bidassess");
	}

	/**
	 * 技术、商务并行开标（开标方式4）时的商务评标单据
	 */
	public static boolean isParallelOpenBiz(DynamicObject billObj) {
		return isParallelOpen(billObj, "src_compare");
	}

	private static boolean isParallelOpen(DynamicObject billObj, String entityName) {
		return "4".equals(billObj.getString("opentype")) && entityName.equals(billObj.getDataEntityType().getName());
	}

	/**
	 * 无需下达商务评分任务：不做商务评审，且评标设置中只有商务评分维度
	 */
	public static boolean isUnNeedPushBizScoreTask(long projectId) {
		DynamicObject configObj = QueryServiceHelper.queryOne("src_bidopen_config", "isbizscore",
				new QFilter[] { new QFilter("id", "=", projectId) });
		// A missing config row, or the isbizscore flag set, means the task is needed.
		if (null == configObj || configObj.getBoolean("isbizscore")) {
			return false;
		}
		QFilter qfilter = new QFilter("billid", "=", projectId);
		// With no index rows at all there is nothing to judge, so the task is still needed.
		if (!QueryServiceHelper.exists("src_bidopenconfig", qfilter.toArray())) {
			return false;
		}
		// The same filter, narrowed: the result is true only when every index row of the project
		// has basetype "2".
		qfilter.and("indextype.basetype", "!=", "2");
		return !QueryServiceHelper.exists("src_bidopenconfig", qfilter.toArray());
	}
}
