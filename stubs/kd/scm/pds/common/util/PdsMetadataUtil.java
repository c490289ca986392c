// Stand-in for the shared sourcing module's metadata helpers: an entity's entries are the
// collections its rows hold, less the multi-value fields.
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.DataStore;

public class PdsMetadataUtil {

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
