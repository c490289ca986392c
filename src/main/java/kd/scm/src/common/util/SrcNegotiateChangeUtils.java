/*
 * Matches supplier quote bills to a negotiation bill by its project id and turn, loading only
 * their id and deadline.
 */
package kd.scm.src.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 议价变更的公共方法
 */
public class SrcNegotiateChangeUtils {

	/**
	 * 议价单的供应商报价单：同一项目、同一轮次的报价单
	 */
	public static DynamicObject[] getQuotebillObjs(DynamicObject negotiateObj) {
		QFilter qfilter = new QFilter("project", "=", negotiateObj.getLong("project.id"));
		qfilter.and("turns", "=", negotiateObj.getString("turns"));
		// Fields other than id and deadline are not loaded on the returned bills.
		return BusinessDataServiceHelper.load("tnd_quotebill", "id,deadline", qfilter.toArray());
	}
}
