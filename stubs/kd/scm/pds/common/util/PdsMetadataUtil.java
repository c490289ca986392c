// Stand-in for the shared sourcing module's metadata helpers. With no schema, an entity's fields
// are the properties that its rows have been given.
package kd.scm.pds.common.util;

import kd.bos.form.control.Control;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObject;
import java.util.LinkedHashMap;
import java.util.Date;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.DataStore;
import kd.scm.common.util.DynamicObjectUtil;


public class PdsMetadataUtil {

    /** The entity's fields: only the head's when headOnly; the id when includeId. */
    public static Set<String> getAllProSet(String entityName, boolean headOnly, boolean includeId) {
        Set<String> pros = new LinkedHashSet<>();
        for (String field : DynamicObjectUtil.getSelectfields(entityName, !headOnly).split(",")) {
            if (includeId || !"id".equals(field)) {
                pros.add(field);
            }
        }
        return pros;
    }

    public static List<String> getEntryKey(String entityName) {
        DynamicObjectType type = DataStore.type(DataStore.baseOf(entityName));
        List<String> entryKeys = new ArrayList<>();
        for (String name : type.getEntryNames()) {
            if (!(type.getProperty(name) instanceof MulBasedataProp)) {
                entryKeys.add(name);
            }
        }
        return entryKeys;
    }

    /** One item a value, captioned by its text. */
    public static List<ComboItem> buildPropComboItems(Map<String, String> items) {
        List<ComboItem> comboItems = new ArrayList<>(items.size());
        for (Map.Entry<String, String> item : items.entrySet()) {
            comboItems.add(new ComboItem(new LocaleString(item.getValue()), item.getKey()));
        }
        return comboItems;
    }

    /**
     * The entity's entries as "key|name" (name: the key). Every entry counts as a grid (control type
     * entryap).
     */
    public static List<String> getEntityKey_namesByControlType(String entityName, String controlType) {
        List<String> keyNames = new ArrayList<>();
        for (String key : getEntryKey(entityName)) {
            keyNames.add(key + "|" + key);
        }
        return keyNames;
    }

    /**
     * Field name to control type for the entity's head fields and, with includeEntry, its entry
     * fields. With no schema the type is that of the first value its stored rows hold: BasedataEdit
     * (a row), MulBasedataEdit, DateTimeEdit, DecimalEdit, IntegerEdit, CheckBoxEdit or TextEdit.
     */
    public static Map<String, String> getProTypeMap(String entityName, boolean includeEntry) {
        Map<String, String> types = new LinkedHashMap<>();
        for (DynamicObject row : DataStore.storedRows(entityName)) {
            addProTypes(row, types, includeEntry);
        }
        return types;
    }

    private static void addProTypes(DynamicObject row, Map<String, String> types, boolean includeEntry) {
        for (Map.Entry<String, Object> value : row.getValues().entrySet()) {
            Object one = value.getValue();
            if (isEntry(row, value.getKey(), one)) {
                if (includeEntry) {
                    for (DynamicObject entryRow : (DynamicObjectCollection) one) {
                        addProTypes(entryRow, types, false);
                    }
                }
            } else if (one != null && !types.containsKey(value.getKey())) {
                types.put(value.getKey(), one instanceof DynamicObject ? "BasedataEdit"
                        : one instanceof DynamicObjectCollection ? "MulBasedataEdit"
                        : one instanceof Date ? "DateTimeEdit"
                        : one instanceof Integer || one instanceof Long ? "IntegerEdit"
                        : one instanceof Number ? "DecimalEdit"
                        : one instanceof Boolean ? "CheckBoxEdit" : "TextEdit");
            }
        }
    }

    private static boolean isEntry(DynamicObject row, String key, Object value) {
        if (!(value instanceof DynamicObjectCollection)
                || row.getDynamicObjectType().getProperty(key) instanceof MulBasedataProp) {
            return false;
        }
        for (DynamicObject one : (DynamicObjectCollection) value) {
            if (one.getValues().containsKey("fbasedataid")) {
                return false;
            }
        }
        return true;
    }

    /** The field's caption: with no form metadata, its key. */
    public static String getFieldDisplayName(Control control) {
        return control == null ? "" : control.getKey();
    }

    /** The same; entry fields are named with their entry key ("entry.field") either way. */
    public static Set<String> getAllProSet(String entityName, boolean headOnly, boolean includeId,
                                           boolean includeEntryKey) {
        return getAllProSet(entityName, headOnly, includeId);
    }
}
