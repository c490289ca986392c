// Stand-in for the shared supplier-management module's bill statuses: only those this project reads.
package kd.scm.common.enums;

public enum BillStatusEnum {

    AUDIT("C"),

    CLOSED("D");

    private final String val;

    BillStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
