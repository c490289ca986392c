// Stand-in for the shared sourcing module's multi-value field helpers.
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class MultiBasedataUtils {

    /** The ids held by a multi-value field, in order. */
    public static List<Long> getBasedataIdList(DynamicObject row, String field) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject value : row.getDynamicObjectCollection(field)) {
            ids.add(value.getLong("fbasedataid.id"));
        }
        return ids;
    }

    /** The ids held by a multi-value field, each once. */
    public static Set<Long> getBasedataIdSet(DynamicObject row, String field) {
        return new LinkedHashSet<>(getBasedataIdList(row, field));
    }

    /** Sets the multi-value field of the bill to the ids, in order. */
    public static void setMultiBasedataForBillObj(DynamicObject billObj, Set<Long> ids, String field) {
        DynamicObjectCollection values = billObj.getDynamicObjectCollection(field);
        values.clear();
        for (Long id : ids) {
            values.addNew().set("fbasedataid", id);
        }
    }
}
