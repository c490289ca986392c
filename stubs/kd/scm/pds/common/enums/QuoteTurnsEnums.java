// Stand-in for the shared sourcing module's quote turns.
package kd.scm.pds.common.enums;

public enum QuoteTurnsEnums {

    NEGOTIATE00("00", "首轮报价"),
    NEGOTIATE01("01", "第一轮议价");

    private final String value;

    private final String name;

    QuoteTurnsEnums(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /** The name of the turn; the turn itself when it is none of these. */
    public static String getTurnsName(String turns) {
        for (QuoteTurnsEnums one : values()) {
            if (one.value.equals(turns)) {
                return one.name;
            }
        }
        return turns;
    }
}
