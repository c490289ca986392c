// Stand-in for the shared sourcing module's business roles. Special users (managers who see every
// bill of their roles) are host rows of pds_specialuser (user, bizrole); a row with no role (0)
// holds every role.
package kd.scm.pds.common.util;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PdsBizRoleUtil {

    /** Whether the current user is a special user of one of the roles. */
    public static boolean isSpecialUser(List<Long> roleIdList) {
        QFilter filter = new QFilter("user", "=", RequestContext.get().getCurrUserId());
        filter.and(new QFilter("bizrole", "in", roleIdList).or("bizrole", "=", 0L));
        return QueryServiceHelper.exists("pds_specialuser", filter.toArray());
    }
}
