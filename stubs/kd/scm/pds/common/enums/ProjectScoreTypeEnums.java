// Stand-in for the shared sourcing module's scoring ways of a project (scoretype).
package kd.scm.pds.common.enums;

public enum ProjectScoreTypeEnums {

    ONLINE("1", "线上评分"),
    OFFLINE("2", "线下评分");

    private final String value;

    private final String name;

    ProjectScoreTypeEnums(String value, String name) {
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
