// Stand-in for the shared supplier-management module's row helpers: only what this project calls.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.DataStore;

public class DynamicObjectUtil {

    /**
     * The fields of the entity, comma separated, for a query that reads them all: with no schema,
     * the properties its rows have been given; entries only when asked for.
     */
    public static String getSelectfields(String entityName, boolean includeEntry) {
        Set<String> entries = new HashSet<>();
        for (DynamicObject row : DataStore.storedRows(entityName)) {
            for (Map.Entry<String, Object> value : row.getValues().entrySet()) {
                if (value.getValue() instanceof DynamicObjectCollection) {
                    entries.add(value.getKey());
                }
            }
        }
        StringBuilder fields = new StringBuilder("id");
        for (IDataEntityProperty property : DataStore.type(entityName).getProperties()) {
            String name = property.getName();
            if (!"id".equalsIgnoreCase(name) && (includeEntry || !entries.contains(name.toLowerCase(Locale.ROOT)))) {
                fields.append(',').append(name);
            }
        }
        return fields.toString();
    }

    /** The values of the id field of the rows, as longs. */
    public static List<Long> col2ListId(DynamicObjectCollection rows, String idField) {
        List<Long> ids = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            ids.add(row.getLong(idField));
        }
        return ids;
    }

    /** The names of the fields of the row's entity (no schema: those its rows have been given), entries left out. */
    public static List<String> getDynamicAllProperties(DynamicObject row) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty property : row.getDynamicObjectType().getProperties()) {
            if (property instanceof MulBasedataProp || !(row.get(property.getName()) instanceof DynamicObjectCollection)) {
                names.add(property.getName());
            }
        }
        return names;
    }
}
