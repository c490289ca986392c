// Stand-in for the shared sourcing module's business nodes: the id and number of a pds_biznode row.
package kd.scm.pds.common.enums;

public enum PdsBizNodeEnums {
    PROJECT(1201L, "project");

    private final long id;

    private final String value;

    PdsBizNodeEnums(long id, String value) {
        this.id = id;
        this.value = value;
    }

    public long getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
}
