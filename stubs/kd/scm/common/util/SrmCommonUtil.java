// Stand-in for the shared supplier-management module's common helpers: only what this project calls.
package kd.scm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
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
}
