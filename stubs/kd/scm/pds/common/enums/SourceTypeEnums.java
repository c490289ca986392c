// Stand-in for the shared sourcing module's source types (sourcetype.number).
package kd.scm.pds.common.enums;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public enum SourceTypeEnums {

    BID("1", "招标"),
    DELEGATE_BID("2", "委托招标"),
    NET_PUR("3", "询价"),
    VIE("4", "竞价"),
    ELECTRONIC_AUCTION("5", "电子反拍"),
    DIRECT_PUR("6", "直接采购"),
    INPUT_PRICE("7", "录入价格"),
    CONFIRM_PRICE("8", "确认价格"),
    INTERNAL_SALE("9", "内部销售"),
    SCHEME_AWARD("10", "方案评选");

    private final String value;

    private final String name;

    SourceTypeEnums(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /** The source-type numbers of the given values, for a contains test. */
    public static Set<String> getValues(String... values) {
        return new LinkedHashSet<>(Arrays.asList(values));
    }
}
