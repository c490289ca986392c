// Stand-in for the shared sourcing module's statuses of a project member's task (src_memberclarify
// entrystatus): only the one this project sets.
package kd.scm.pds.common.enums;

public enum MyTaskStatusEnums {

    TERMINATED("D", "已终止");

    private final String value;

    private final String name;

    MyTaskStatusEnums(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
