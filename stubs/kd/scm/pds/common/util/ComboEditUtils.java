// Stand-in for the shared sourcing module's combo-field helpers. The items of a combo field are
// form metadata; here they are the bos_comboitem rows (entity, entry, field, value, caption, seq).
package kd.scm.pds.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ComboEditUtils {

    /** The items of an entry's combo field: value to caption, in their order. */
    public static Map<String, Object> getComboKeyValueMapFromEntry(String entityName, String entryKey, String fieldKey) {
        QFilter filter = new QFilter("entity", "=", entityName);
        filter.and("entry", "=", entryKey);
        filter.and("field", "=", fieldKey);
        Map<String, Object> items = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_comboitem", "value,caption", filter.toArray(), "seq")) {
            items.put(row.getString("value"), row.getString("caption"));
        }
        return items;
    }

    /** The caption of the combo item that the value (or each value of ",a,b,") stands for; the value when it has none. */
    public static String getComboKeyByValue(DynamicObject billObj, String fieldKey, String value) {
        QFilter filter = new QFilter("entity", "=", billObj.getDataEntityType().getName());
        filter.and("field", "=", fieldKey);
        Map<String, Object> items = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_comboitem", "value,caption", filter.toArray(), "seq")) {
            items.put(row.getString("value"), row.getString("caption"));
        }
        StringBuilder captions = new StringBuilder();
        for (String one : value.split(",")) {
            if (!one.isEmpty()) {
                Object caption = items.get(one);
                captions.append(captions.length() == 0 ? "" : ",").append(caption == null ? one : caption);
            }
        }
        return captions.toString();
    }
}
