// Stand-in for the shared sourcing module's org helpers. Orgs are host rows of bos_org (parent).
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;


public class OrgAndUserUtils {

    /**
     * The purchase orgs that a user of the org scope sees from the given orgs: scope "1" the orgs
     * themselves, any other scope the orgs and all the orgs below them.
     */
    public static List<Long> getAllLevelPurOrgIds(List<Long> orgIds, String orgLevel) {
        Set<Long> all = new LinkedHashSet<>(orgIds);
        List<Long> level = new ArrayList<>(orgIds);
        while (!"1".equals(orgLevel) && !level.isEmpty()) {
            QFilter below = new QFilter("parent", "in", level);
            List<Long> next = new ArrayList<>();
            for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", below.toArray())) {
                if (all.add(org.getLong("id"))) {
                    next.add(org.getLong("id"));
                }
            }
            level = next;
        }
        return new ArrayList<>(all);
    }

    /** The first org where the current user holds a permission on the form (perm_userperm), else the user's org. */
    public static long getHasPermBizOrgId(String entityNum, String orgFuncType) {
        QFilter filter = new QFilter("user", "=", RequestContext.get().getCurrUserId());
        filter.and("entity", "=", entityNum);
        DynamicObject grant = QueryServiceHelper.queryOne("perm_userperm", "org", filter.toArray());
        return grant == null ? RequestContext.get().getOrgId() : grant.getLong("org");
    }
}
