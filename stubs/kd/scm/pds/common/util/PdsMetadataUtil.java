// Stand-in for the shared sourcing module's metadata helpers. With no schema, an entity's fields
// are the properties that its rows have been given.
package kd.scm.pds.common.util;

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
        DynamicObjectType type = DataStore.type(entityName);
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
}
