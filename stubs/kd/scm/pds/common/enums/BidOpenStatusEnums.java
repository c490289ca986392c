// Stand-in for the shared sourcing module's open statuses of a project (openstatus).
package kd.scm.pds.common.enums;

public enum BidOpenStatusEnums {
    NOOPEN("0"), OPEN("1"), DECISION("4"), TERMINATED("9");

    private final String value;

    BidOpenStatusEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
