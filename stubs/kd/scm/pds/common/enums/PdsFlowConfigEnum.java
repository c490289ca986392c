// Stand-in for the shared sourcing module's source classes of a flow: the number of each.
package kd.scm.pds.common.enums;

public enum PdsFlowConfigEnum {
    QUICK_PUR("quickpur");

    private final String code;

    PdsFlowConfigEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
