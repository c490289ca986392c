// Stand-in for the shared sourcing module's component configuration: the pds_compconfig row whose
// number is the component key lists the editable fields of an entry in editablepros
// ("entry.field,..."), and under each field flag (e.g. iswriteback, isclearup) the fields that
// have it, in the same form.
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PdsCompConfigUtil {

    public static List<String> getEditablePros(DynamicObject billObj, String compKey, String entryKey) {
        List<String> fields = getPros(billObj, compKey, entryKey, "editablepros", true);
        return fields == null ? new ArrayList<>() : fields;
    }

    /** The fields of the entry listed under the flag; null when the component has no configuration. */
    public static List<String> getPros(DynamicObject billObj, String compKey, String entryKey, String flag,
                                       boolean value) {
        DynamicObject config = QueryServiceHelper.queryOne("pds_compconfig", flag,
                new QFilter("number", "=", compKey).toArray());
        if (config == null) {
            return null;
        }
        List<String> fields = new ArrayList<>();
        for (String field : config.getString(flag).split(",")) {
            String text = field.trim();
            if (text.startsWith(entryKey + ".")) {
                fields.add(text.substring(entryKey.length() + 1));
            }
        }
        return fields;
    }
}
