// Stand-in for the shared supplier-management module's score statuses of a score task (bizstatus).
package kd.scm.common.enums;

public enum SrmScoreStatusEnum {

    SCORED("C");

    private final String value;

    SrmScoreStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
