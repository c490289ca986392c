// Stand-in for the shared sourcing module's purchase-list results, as getResultNameByValue names
// them ("1" won, "2" candidate, "3" lost, "5" trained, "6" not recommended); "4", which it leaves
// unnamed, is the aptitude that did not pass.
package kd.scm.pds.common.enums;

public enum ResultStatusEnums {
    WIN("1"),
    CANDIDATE("2"),
    LOSE("3"),
    NOPASSAPTITUDE("4"),
    TRAIN("5"),
    NOTRECOMMEND("6");

    private final String value;

    ResultStatusEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
