// Stand-in for the shared sourcing module's expert-selection context: the project it selects for.
package kd.scm.pds.common.expertfilter.selecttool;

public class ExpertContext {

    private long projectId;

    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }
}
