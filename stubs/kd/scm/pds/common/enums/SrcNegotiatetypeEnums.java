// Stand-in for the shared sourcing module's negotiation types of a negotiation bill
// (negotiatetype).
package kd.scm.pds.common.enums;

public enum SrcNegotiatetypeEnums {

    ONLINE("1", "线上议价"),
    OFFLINE_PURLIST("2", "线下按清单议价"),
    OFFLINE_PACKAGE("3", "线下按包议价"),
    ONLINE_VIE("4", "线上竞价");

    private final String value;

    private final String name;

    SrcNegotiatetypeEnums(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
