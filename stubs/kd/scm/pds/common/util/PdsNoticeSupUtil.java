// Stand-in for the shared sourcing module's notice checks. A project's result notice is a sou_notice
// row (srcbillid: the project, biztype C or 5) that is published once audited (billstatus C); its
// result notification to suppliers is a pds_noticesupplier row (srcbillid: the project) sent once
// audited.
package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PdsNoticeSupUtil {

    /** Whether the project's result notice has been published. */
    public static boolean isPublishNotice(DynamicObject projectObj) {
        QFilter filter = new QFilter("srcbillid", "=", PdsCommonUtils.getPkValue(projectObj));
        filter.and("biztype", "in", PdsCommonUtils.buildSet("C", "5"));
        filter.and("billstatus", "=", "C");
        return projectObj != null && QueryServiceHelper.exists("sou_notice", filter.toArray());
    }

    /** Whether the project's result has been notified to its suppliers. */
    public static boolean isNoticeSup(DynamicObject projectObj) {
        QFilter filter = new QFilter("srcbillid", "=", String.valueOf(PdsCommonUtils.getPkValue(projectObj)));
        filter.and("billstatus", "=", "C");
        return projectObj != null && QueryServiceHelper.exists("pds_noticesupplier", filter.toArray());
    }
}
