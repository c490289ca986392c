// Stand-in for the shared supplier-management module's common helpers: only what this project calls.
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class SrmCommonUtil {

    /** The row's id as a long, 0 for no row. */
    public static long getPkValue(DynamicObject row) {
        if (row == null) {
            return 0L;
        }
        Object pk = row.getPkValue();
        return pk == null || pk.toString().isEmpty() ? 0L : Long.parseLong(pk.toString());
    }
}
