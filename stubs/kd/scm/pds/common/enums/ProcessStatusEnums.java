// Stand-in for the shared sourcing module's processing statuses (entrystatus of configs, bizstatus of projects).
package kd.scm.pds.common.enums;

public enum ProcessStatusEnums {

    NOTSTARTED("A", "未开始"),
    PROCESSING("B", "处理中"),
    PROCESSED("C", "已处理"),
    TERMINATED("D", "已终止"),
    CLOSED("F", "已关闭");

    private final String value;

    private final String name;

    ProcessStatusEnums(String value, String name) {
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
