// Stand-in for the shared sourcing module's result codes of a handler.
package kd.scm.pds.common.enums;

public enum ResultEnums {

    SUCCESS("200");

    private final String code;

    ResultEnums(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
