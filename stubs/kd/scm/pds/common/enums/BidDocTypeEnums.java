// Stand-in for the shared sourcing module's bid document types (packfiletype of the bid documents).
package kd.scm.pds.common.enums;

public enum BidDocTypeEnums {

    TEC_DOC("1", "技术标"),
    BIZ_DOC("2", "商务标"),
    COM_DOC("3", "技术商务标"),
    OTH_DOC("4", "其他标书"),
    APT_DOC("5", "资审标"),
    SYN_DOC("6", "综合标");

    private final String value;

    private final String name;

    BidDocTypeEnums(String value, String name) {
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
