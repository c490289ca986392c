// Stand-in for the shared sourcing module's component configuration: the pds_compconfig row whose
// number is the component key lists the editable fields of an entry in editablepros
// ("entry.field,..."), field flags the same way (e.g. iswriteback, isclearup), and flags of single
// fields in entryentity rows (field, fieldname, ismustinput, isexport, isimport).
package kd.scm.pds.common.util;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import java.util.Map;
import java.util.LinkedHashMap;
import java.util.Collection;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PdsCompConfigUtil {

    public static List<String> getEditablePros(DynamicObject billObj, String compKey, String entryKey) {
        List<String> fields = new ArrayList<>();
        DynamicObject config = QueryServiceHelper.queryOne("pds_compconfig", "editablepros",
                new QFilter("number", "=", compKey).toArray());
        if (config == null) {
            return fields;
        }
        for (String field : config.getString("editablepros").split(",")) {
            String text = field.trim();
            if (text.startsWith(entryKey + ".")) {
                fields.add(text.substring(entryKey.length() + 1));
            }
        }
        return fields;
    }

    /**
     * The required fields of the configuration: "entry.field" (or a head field) to its caption, from
     * the entryentity rows (field, fieldname, ismustinput) of the pds_compconfig row of that id.
     */
    public static Map<String, String> getMustInputValByCompConfig(Object compConfigId) {
        Map<String, String> fields = new LinkedHashMap<>();
        DynamicObject config = BusinessDataServiceHelper.loadSingle(compConfigId, "pds_compconfig");
        if (config != null) {
            for (DynamicObject row : config.getDynamicObjectCollection("entryentity")) {
                if (row.getBoolean("ismustinput")) {
                    fields.put(row.getString("field"), row.getString("fieldname"));
                }
            }
        }
        return fields;
    }

    /** Whether the value counts as given: not null, blank text, zero, an unsaved row or an empty list. */
    public static boolean isValidate(Object value, String fieldKey) {
        if (value instanceof DynamicObject) {
            return PdsCommonUtils.object2Long(value) != 0L;
        }
        if (value instanceof Collection) {
            return !((Collection<?>) value).isEmpty();
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).signum() != 0;
        }
        return value != null && !value.toString().trim().isEmpty();
    }

    /**
     * The fields of the entry that the component's configuration marks with the flag: those listed
     * in the config row's field of that name ("entry.field,...", e.g. iswriteback) and the entryentity
     * rows (field) that have the flag set (e.g. isexport, isimport). Null when the component has no
     * configuration.
     */
    public static List<String> getPros(DynamicObject billObj, String compKey, String entryKey, String flag,
                                       boolean value) {
        DynamicObject config = BusinessDataServiceHelper.loadSingle("pds_compconfig", "id",
                new QFilter("number", "=", compKey).toArray());
        if (config == null) {
            return null;
        }
        List<String> fields = new ArrayList<>();
        List<String> listed = new ArrayList<>();
        for (String field : config.getString(flag).split(",")) {
            listed.add(field.trim());
        }
        for (DynamicObject row : config.getDynamicObjectCollection("entryentity")) {
            if (row.getBoolean(flag) == value) {
                listed.add(row.getString("field"));
            }
        }
        for (String field : listed) {
            if (field.startsWith(entryKey + ".")) {
                fields.add(field.substring(entryKey.length() + 1));
            }
        }
        return fields;
    }
}
