// Stand-in for the shared sourcing module's source classes of a flow (sourceclass.number).
package kd.scm.pds.common.enums;

public enum PdsFlowConfigEnum {

    QUICK_PUR("C011403", "快速采购");

    private final String code;

    private final String name;

    PdsFlowConfigEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
