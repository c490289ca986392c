// Stand-in for the shared sourcing module's source types (sourcing ways): each has the id and the
// number of its pds_extdata row.
package kd.scm.pds.common.enums;

import java.util.LinkedHashSet;
import java.util.Set;

public enum SourceTypeEnums {
    CONFIRM_PRICE(1101L, "confirmprice"),
    DELEGATE_BID(1102L, "delegatebid"),
    DIRECT_PUR(1103L, "directpur"),
    NET_PUR(1104L, "netpur"),
    INPUT_PRICE(1105L, "inputprice"),
    INTERNAL_SALE(1106L, "internalsale");

    private final long id;

    private final String value;

    SourceTypeEnums(long id, String value) {
        this.id = id;
        this.value = value;
    }

    public long getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    /** The ids given, as a set. */
    public static Set<Long> getIds(long... ids) {
        Set<Long> set = new LinkedHashSet<>();
        for (long id : ids) {
            set.add(id);
        }
        return set;
    }

    /** The numbers given, as a set. */
    public static Set<String> getValues(String... values) {
        Set<String> set = new LinkedHashSet<>();
        for (String value : values) {
            set.add(value);
        }
        return set;
    }
}
