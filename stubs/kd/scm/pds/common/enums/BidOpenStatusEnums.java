// Stand-in for the shared sourcing module's open statuses of a project (openstatus): only those
// this project reads.
package kd.scm.pds.common.enums;

public enum BidOpenStatusEnums {

    NOOPEN("1");

    private final String value;

    BidOpenStatusEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
