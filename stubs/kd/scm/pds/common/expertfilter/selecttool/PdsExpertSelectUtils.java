// Stand-in for the shared sourcing module's expert selection: only what this project calls.
// The experts that a project's selection excludes are pds_expertexclude rows (project, user).
package kd.scm.pds.common.expertfilter.selecttool;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PdsExpertSelectUtils {

    /** The users that the expert selection of the context's project excludes. */
    public static Set<Long> getExcludedUserIds(ExpertContext context) {
        Set<Long> userIds = new HashSet<>();
        QFilter filter = new QFilter("project", "=", context.getProjectId());
        for (DynamicObject row : QueryServiceHelper.query("pds_expertexclude", "user", filter.toArray())) {
            userIds.add(row.getLong("user"));
        }
        return userIds;
    }
}
