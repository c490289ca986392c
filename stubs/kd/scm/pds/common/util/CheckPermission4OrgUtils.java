// Stand-in for the shared sourcing module's permission check by the org of a bill: the current user
// holds the permission item on the form in the org (org) of the stored bill.
package kd.scm.pds.common.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class CheckPermission4OrgUtils {

    public static boolean checkPermission4Org(String entityName, String billId, String permItemId, String appId) {
        DynamicObject billObj = QueryServiceHelper.queryOne(entityName, "org",
                new QFilter("id", "=", PdsCommonUtils.object2Long(billId)).toArray());
        long orgId = billObj == null ? 0L : billObj.getLong("org");
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), orgId, appId,
                entityName, permItemId) == 1;
    }
}
