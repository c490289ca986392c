// Stand-in for the shared supplier-management module's bidding statuses: only bidding, whose code
// is that of SrcVieStatusEnums.BIDDING.
package kd.scm.common.enums;

public enum BidStatusEnum {

    BIDDING("B");

    private final String val;

    BidStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
