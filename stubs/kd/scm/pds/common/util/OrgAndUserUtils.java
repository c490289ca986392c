// Stand-in for the shared sourcing module's org and user helpers.
package kd.scm.pds.common.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgAndUserUtils {

    /** The first org where the current user holds a permission on the form (perm_userperm), else the user's org. */
    public static long getHasPermBizOrgId(String entityNum, String orgFuncType) {
        QFilter filter = new QFilter("user", "=", RequestContext.get().getCurrUserId());
        filter.and("entity", "=", entityNum);
        DynamicObject grant = QueryServiceHelper.queryOne("perm_userperm", "org", filter.toArray());
        return grant == null ? RequestContext.get().getOrgId() : grant.getLong("org");
    }
}
