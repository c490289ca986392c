// Stand-in for the shared sourcing module's bidding statuses of a vie project (bidstatus): only
// those this project reads.
package kd.scm.pds.common.enums;

public enum SrcVieStatusEnums {

    BEENEXAMINED("A"),
    BIDDING("B"),
    PAUSED("C"),
    EVALUATING("D");

    private final String value;

    SrcVieStatusEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
