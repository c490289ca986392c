// Stand-in for the shared supplier-management module's row helpers. The properties of a row are
// those its entity's type knows, less the primary key and the entries (collections).
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.DataStore;

public class DynamicObjectUtil {

    public static List<String> getDynamicAllProperties(DynamicObject row) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty property : row.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if (!"id".equalsIgnoreCase(name) && !(row.get(name) instanceof DynamicObjectCollection)) {
                names.add(name);
            }
        }
        return names;
    }

    /** The properties under "allProList". */
    public static Map<String, List<String>> getDifferDynamicProperties(DynamicObject row) {
        Map<String, List<String>> map = new HashMap<>(2);
        map.put("allProList", getDynamicAllProperties(row));
        return map;
    }

    /** The known properties of the entity, comma-separated (the stand-in loads whole rows anyway). */
    public static String getSelectfields(String entityName, boolean includeEntry) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty property : DataStore.type(entityName).getProperties()) {
            names.add(property.getName());
        }
        return String.join(",", names);
    }

    /** Numbers the rows of the entry 1, 2, ... in their order. */
    public static void setBillEntrySeq(DynamicObject row, String entryKey) {
        int seq = 1;
        for (DynamicObject entryRow : row.getDynamicObjectCollection(entryKey)) {
            entryRow.set("seq", seq++);
        }
    }

    public static List<Long> col2ListId(DynamicObjectCollection rows, String field) {
        List<Long> ids = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            ids.add(row.getLong(field));
        }
        return ids;
    }
}
