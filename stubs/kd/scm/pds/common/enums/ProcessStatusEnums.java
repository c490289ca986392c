// Stand-in for the shared sourcing module's business statuses (bizstatus): A not started, B processing.
package kd.scm.pds.common.enums;

public enum ProcessStatusEnums {
    NOTSTARTED("A"), PROCESSING("B");

    private final String value;

    ProcessStatusEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
