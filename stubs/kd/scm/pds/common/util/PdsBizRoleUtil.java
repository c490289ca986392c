// Stand-in for the shared sourcing module's business-role helpers.
package kd.scm.pds.common.util;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PdsBizRoleUtil {

    /** Whether the current user is one of the special users (specialuser) of one of the roles (pds_bizrole). */
    public static boolean isSpecialUser(List<Long> roleIds) {
        QFilter filter = new QFilter("id", "in", roleIds);
        filter.and("specialuser.fbasedataid", "=", RequestContext.get().getCurrUserId());
        return QueryServiceHelper.exists("pds_bizrole", filter.toArray());
    }
}
