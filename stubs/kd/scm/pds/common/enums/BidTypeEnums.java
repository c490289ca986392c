// Stand-in for the shared sourcing module's bid types (technical, business) of project members.
package kd.scm.pds.common.enums;

public enum BidTypeEnums {

    BIZ(2L);

    private final long id;

    BidTypeEnums(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
