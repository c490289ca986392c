// Stand-in for the shared sourcing module's business nodes of a sourcing flow (biznode.number).
package kd.scm.pds.common.enums;

public enum PdsBizNodeEnums {

    PROJECT("src_project", "项目立项"),
    NOTIFY("src_notify", "发标"),
    APTITUDEAUDIT("src_aptitudeaudit", "资格预审"),
    APTITUDEAUDIT2("src_aptitudeaudit2", "资格后审"),
    BIDASSESS("src_bidassess", "技术评标"),
    SCORERTASK("src_scorertask", "评分任务"),
    COMPARE("src_compare", "商务评标"),
    BATCHDECISION("src_batchdecision", "批量定标"),
    CONTRACT("src_contract", "合同");

    private final String value;

    private final String name;

    PdsBizNodeEnums(String value, String name) {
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
