// Stand-in for the shared supplier-management module's field lists. With no schema, an entity's
// fields are the properties that its rows have been given in this run.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.DataStore;


public class DynamicObjectUtil {

    /** The entity's fields joined by commas, with "entry.field" for the entry fields when asked. */
    public static String getSelectfields(String entityName, boolean includeEntry) {
        List<String> fields = new ArrayList<>();
        DynamicObjectType type = DataStore.type(entityName);
        for (String name : getEntryentityProperties(type)) {
            fields.add(name);
        }
        if (includeEntry) {
            for (IDataEntityProperty property : type.getProperties()) {
                if (isEntry(type, property)) {
                    for (String name : getEntryentityProperties(type.getEntryType(property.getName()))) {
                        fields.add(property.getName() + "." + name);
                    }
                }
            }
        }
        return String.join(",", fields);
    }

    /** The names of the row's own fields, the primary key and entries left out. */
    public static List<String> getDynamicAllProperties(DynamicObject row) {
        List<String> names = getEntryentityProperties(row.getDynamicObjectType());
        names.removeIf("id"::equalsIgnoreCase);
        return names;
    }

    /** The names of the fields of the type, entries left out. */
    public static List<String> getEntryentityProperties(DynamicObjectType type) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            if (!isEntry(type, property)) {
                names.add(property.getName());
            }
        }
        return names;
    }

    /** The values of the id field of the rows, as longs. */
    public static List<Long> col2ListId(DynamicObjectCollection rows, String idField) {
        List<Long> ids = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            ids.add(row.getLong(idField));
        }
        return ids;
    }

    private static boolean isEntry(DynamicObjectType type, IDataEntityProperty property) {
        return type.isEntry(property.getName());
    }

    /** The properties under "allProList". */
    public static Map<String, List<String>> getDifferDynamicProperties(DynamicObject row) {
        Map<String, List<String>> map = new HashMap<>(2);
        map.put("allProList", getDynamicAllProperties(row));
        return map;
    }

    /** Numbers the rows of the entry 1, 2, ... in their order. */
    public static void setBillEntrySeq(DynamicObject row, String entryKey) {
        int seq = 1;
        for (DynamicObject entryRow : row.getDynamicObjectCollection(entryKey)) {
            entryRow.set("seq", seq++);
        }
    }

    /** The values of the id field of the rows, as longs. */
    public static List<Long> array2ListId(DynamicObject[] rows, String idField) {
        List<Long> ids = new ArrayList<>(rows == null ? 0 : rows.length);
        for (DynamicObject row : rows == null ? new DynamicObject[0] : rows) {
            ids.add(row.getLong(idField));
        }
        return ids;
    }

    /** The fields of the grid's rows (none when the grid's page is not known). */
    public static List<String> getContainerProperties(EntryGrid grid) {
        if (grid == null || grid.getModel() == null) {
            return new ArrayList<>();
        }
        return getEntryentityProperties(grid.getModel().getEntryEntity(grid.getKey()).getDynamicObjectType());
    }
}
