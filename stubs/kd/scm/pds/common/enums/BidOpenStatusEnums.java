// Stand-in for the shared sourcing module's open progress of a project (openstatus).
package kd.scm.pds.common.enums;

public enum BidOpenStatusEnums {

    NOOPEN("1", "未开标"),
    TECOPEN("2", "已开技术标"),
    BIZOPEN("3", "已开商务标"),
    OPEN("4", "已开标"),
    NEGOTIATE("5", "议价中"),
    DECISION("6", "已定标"),
    TERMINATED("7", "已终止"),
    ARCHIVED("8", "已归档");

    private final String value;

    private final String name;

    BidOpenStatusEnums(String value, String name) {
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
