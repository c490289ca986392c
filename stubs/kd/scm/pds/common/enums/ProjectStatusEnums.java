// Stand-in for the shared sourcing module's statuses of purchase-list and bid rows (entrystatus).
package kd.scm.pds.common.enums;

public enum ProjectStatusEnums {

    TOQUOTE("A", "待报价"),
    QUOTED("B", "已报价"),
    OPENED("C", "已开标"),
    DECIDED("D", "已定标"),
    SIGNED("E", "已签约"),
    CLOSED("F", "已关闭"),
    TERMINATED("G", "已终止"),
    INVALID("H", "已作废"),
    DISCARDED("I", "已废标");

    private final String value;

    private final String name;

    ProjectStatusEnums(String value, String name) {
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
