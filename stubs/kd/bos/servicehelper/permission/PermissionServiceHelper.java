// Stand-in for the host platform's permission service. Grants are perm_userperm rows: user, org,
// entity (a form) and permitem (a permission item).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    /** The orgs where the user holds the permission item on the form. */
    public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entityNum, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId);
        filter.and("entity", "=", entityNum);
        filter.and("permitem", "=", permItemId);
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_userperm", "org", filter.toArray())) {
            orgs.add(row.getLong("org"));
        }
        return new HasPermOrgResult(orgs);
    }

    /** Whether the user holds the permission item on the form in any org. */
    public static boolean checkPermission(Long userId, String appId, String entityNum, String permItemId) {
        return !getAllPermOrgs(userId, appId, entityNum, permItemId).getHasPermOrgs().isEmpty();
    }

    /** 1 when the user holds the permission item on the form in the org, else 0. */
    public static int checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId) {
        return getAllPermOrgs(userId, appId, entityNum, permItemId).getHasPermOrgs().contains(orgId) ? 1 : 0;
    }
}
