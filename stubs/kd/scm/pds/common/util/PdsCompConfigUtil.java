// Stand-in for the shared sourcing module's component configuration: the pds_compconfig row whose
// number is the component key lists the editable fields of an entry in editablepros
// ("entry.field,...").
package kd.scm.pds.common.util;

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
}
