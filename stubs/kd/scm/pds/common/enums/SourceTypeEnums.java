// Stand-in for the shared sourcing module's source types: the id and the number
// (sourcetype.number) of each source-type row, and its name.
package kd.scm.pds.common.enums;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public enum SourceTypeEnums {

    BID(1L, "1", "招标"),
    DELEGATE_BID(2L, "2", "委托招标"),
    NET_PUR(3L, "3", "询价"),
    VIE(4L, "4", "竞价"),
    ELECTRONIC_AUCTION(5L, "5", "电子反拍"),
    DIRECT_PUR(6L, "6", "直接采购"),
    INPUT_PRICE(7L, "7", "录入价格"),
    CONFIRM_PRICE(8L, "8", "确认价格"),
    INTERNAL_SALE(9L, "9", "内部销售"),
    SCHEME_AWARD(10L, "10", "方案评选"),
    BID2(11L, "11", "邀请招标"),
    BID3(12L, "12", "竞争性谈判"),
    BID4(13L, "13", "单一来源"),
    SCHEME_AWARD2(14L, "14", "方案评选二");

    private final long id;

    private final String value;

    private final String name;

    SourceTypeEnums(long id, String value, String name) {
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

    public static Set<Long> getIds(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    /** The source-type numbers of the given values, for a contains test. */
    public static Set<String> getValues(String... values) {
        return new LinkedHashSet<>(Arrays.asList(values));
    }

    /** The operation key that pushes a demand into a project of this source type: the constant's name in lower case. */
    public String getOperateKey() {
        return name().toLowerCase();
    }

    /** The source-type numbers whose push operation key is one of the given keys. */
    public static Set<String> getValuesByOperateKeys(Set<String> operateKeys) {
        Set<String> values = new LinkedHashSet<>();
        for (SourceTypeEnums sourceType : values()) {
            if (operateKeys.contains(sourceType.getOperateKey())) {
                values.add(sourceType.getValue());
            }
        }
        return values;
    }
}
