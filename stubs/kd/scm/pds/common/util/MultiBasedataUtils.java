// Stand-in for the shared sourcing module's multi-value field helpers.
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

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

    /** Fills the page's multi-value field with the ids, replacing what it held. */
    public static void setMultiBasedataForModel(IDataModel model, Set<Long> ids, String field) {
        DynamicObjectCollection values = model.getDataEntity().getDynamicObjectCollection(field);
        values.clear();
        for (Long id : ids) {
            values.addNew().set("fbasedataid", id);
        }
    }

    /** Sets the row's multi-value field to the values of the given rows. */
    public static void setMultiBasedataForObject(DynamicObject row, DynamicObjectCollection values, String field) {
        DynamicObjectCollection target = row.getDynamicObjectCollection(field);
        target.clear();
        for (DynamicObject value : values) {
            target.addNew().set("fbasedataid", value.get("fbasedataid"));
        }
    }

    /** Sets the entry row's multi-value field on the page to the values the source row holds. */
    public static void setMultiBasedataForModel(IDataModel model, DynamicObject source, String field, int rowIndex) {
        model.setValue(field, PdsCommonUtils.cloneCols(source, field), rowIndex);
    }

    /** Sets the multi-value field of the bill to the ids, in order. */
    public static void setMultiBasedataForBillObj(DynamicObject billObj, Set<Long> ids, String field) {
        DynamicObjectCollection values = billObj.getDynamicObjectCollection(field);
        values.clear();
        for (Long id : ids) {
            values.addNew().set("fbasedataid", id);
        }
    }

    /** Sets the entry row's multi-value field to the ids, in order. */
    public static void setMultiBasedataForEntryRow(DynamicObject row, Set<Long> ids, String field) {
        setMultiBasedataForBillObj(row, ids, field);
    }
}
