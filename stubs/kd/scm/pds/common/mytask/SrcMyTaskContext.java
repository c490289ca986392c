// Stand-in for the shared sourcing module's my-task context: the projects and packages a task
// action concerns.
package kd.scm.pds.common.mytask;

import java.util.Set;

public class SrcMyTaskContext {

    private Set<Long> projectIds;

    private Set<Long> packageIds;

    public Set<Long> getProjectIds() {
        return projectIds;
    }

    public void setProjectIds(Set<Long> projectIds) {
        this.projectIds = projectIds;
    }

    public Set<Long> getPackageIds() {
        return packageIds;
    }

    public void setPackageIds(Set<Long> packageIds) {
        this.packageIds = packageIds;
    }
}
