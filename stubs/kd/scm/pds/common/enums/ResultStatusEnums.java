// Stand-in for the shared sourcing module's purchase-list results ("1" won, as getResultNameByValue).
package kd.scm.pds.common.enums;

public enum ResultStatusEnums {
    WIN("1");

    private final String value;

    ResultStatusEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
