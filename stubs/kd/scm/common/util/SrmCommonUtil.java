// Stand-in for the shared supplier-management module's common helpers: only what this project calls.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SrmCommonUtil {

    /** The row's id as a long, 0 for no row. */
    public static long getPkValue(DynamicObject row) {
        if (row == null) {
            return 0L;
        }
        Object pk = row.getPkValue();
        return pk == null || pk.toString().isEmpty() ? 0L : Long.parseLong(pk.toString());
    }

    /** Saves the rows of the entity; the result holds succed and message. */
    public static Map<String, Object> saveDynamicObject(String entityName, DynamicObject[] rows) {
        Map<String, Object> result = new HashMap<>(2);
        try {
            SaveServiceHelper.save(rows);
            result.put("succed", Boolean.TRUE);
            result.put("message", "");
        } catch (RuntimeException e) {
            result.put("succed", Boolean.FALSE);
            result.put("message", e.getMessage());
        }
        return result;
    }

    /**
     * Whether two entry rows hold the same values of the key fields (a third one when given): succed,
     * and a message naming the seq of each repeated row.
     */
    public static Map<String, Object> isRepeatForEntry(DynamicObjectCollection rows, String field1, String field2,
                                                       String field3) {
        Set<String> keys = new HashSet<>();
        List<String> repeated = new ArrayList<>();
        for (DynamicObject row : rows) {
            String key = row.getString(field1) + "|" + row.getString(field2)
                    + (field3 == null ? "" : "|" + row.getString(field3));
            if (!keys.add(key)) {
                repeated.add(row.getString("seq"));
            }
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("succed", repeated.isEmpty());
        result.put("message", repeated.isEmpty() ? "" : "rows " + String.join(",", repeated) + " repeat another row.");
        return result;
    }
}
