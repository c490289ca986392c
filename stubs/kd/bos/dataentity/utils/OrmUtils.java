// Stand-in for the host platform's row cloning: a deep copy of a row and its entries.
package kd.bos.dataentity.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class OrmUtils {

    /** A copy of the row; entries are copied when asked, and the id is left out unless kept. */
    public static Object clone(DynamicObject row, boolean onlyDbProperty, boolean clearPrimaryKey) {
        DynamicObject copy = new DynamicObject(row.getDynamicObjectType());
        for (Map.Entry<String, Object> value : row.getValues().entrySet()) {
            if (clearPrimaryKey && "id".equals(value.getKey())) {
                continue;
            }
            if (value.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value.getValue();
                DynamicObjectCollection copyRows = copy.getDynamicObjectCollection(value.getKey());
                for (DynamicObject child : rows) {
                    copyRows.add((DynamicObject) clone(child, onlyDbProperty, clearPrimaryKey));
                }
            } else {
                copy.set(value.getKey(), value.getValue());
            }
        }
        return copy;
    }
}
