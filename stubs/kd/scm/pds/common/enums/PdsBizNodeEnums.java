// Stand-in for the shared sourcing module's business nodes of a sourcing flow: the id of the
// node's pds_biznode row, its number (biznode.number) and its name.
package kd.scm.pds.common.enums;

public enum PdsBizNodeEnums {

    PROJECT(1201L, "src_project", "项目立项"),
    NOTIFY(1202L, "src_notify", "发标"),
    APTITUDEAUDIT(1203L, "src_aptitudeaudit", "资格预审"),
    APTITUDEAUDIT2(1204L, "src_aptitudeaudit2", "资格后审"),
    BIDASSESS(1205L, "src_bidassess", "技术评标"),
    SCORERTASK(1206L, "src_scorertask", "评分任务"),
    COMPARE(1207L, "src_compare", "商务评标"),
    BATCHDECISION(1208L, "src_batchdecision", "批量定标"),
    CONTRACT(1209L, "src_contract", "合同");

    private final long id;

    private final String value;

    private final String name;

    PdsBizNodeEnums(long id, String value, String name) {
        this.id = id;
        this.value = value;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
