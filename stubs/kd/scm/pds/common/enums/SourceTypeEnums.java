// Stand-in for the shared sourcing module's source types (id and number of the source-type rows):
// only those this project names.
package kd.scm.pds.common.enums;

import java.util.HashSet;
import java.util.Set;

public enum SourceTypeEnums {

    BID(1L, "bid"),

    BID2(2L, "bid2"),

    BID3(3L, "bid3"),

    BID4(4L, "bid4"),

    VIE(5L, "vie"),

    ELECTRONIC_AUCTION(6L, "auction");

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

    public static Set<Long> getIds(Long[] ids) {
        Set<Long> set = new HashSet<>();
        for (Long id : ids) {
            set.add(id);
        }
        return set;
    }

    public static Set<String> getValues(String[] values) {
        Set<String> set = new HashSet<>();
        for (String value : values) {
            set.add(value);
        }
        return set;
    }
}
