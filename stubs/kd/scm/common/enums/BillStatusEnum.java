// Stand-in for the shared supplier-management module's bill statuses.
package kd.scm.common.enums;

public enum BillStatusEnum {

    SAVE("A"),
    SUBMIT("B"),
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
