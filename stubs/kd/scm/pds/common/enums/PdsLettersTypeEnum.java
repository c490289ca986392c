// Stand-in for the shared sourcing module's types of notice letter to suppliers: one a
// purchase-list result ("1" won, "2" candidate, "3" lost, "5" trained), named as the result.
package kd.scm.pds.common.enums;

public enum PdsLettersTypeEnum {

    WIN("1", "中标"),
    CANDIDATE("2", "候补"),
    LOSE("3", "未中标"),
    TRAIN("5", "培育");

    private final String val;

    private final String name;

    PdsLettersTypeEnum(String val, String name) {
        this.val = val;
        this.name = name;
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        return name;
    }

    /** The type of that value, or null. */
    public static PdsLettersTypeEnum fromVal(String val) {
        for (PdsLettersTypeEnum type : values()) {
            if (type.val.equals(val)) {
                return type;
            }
        }
        return null;
    }
}
