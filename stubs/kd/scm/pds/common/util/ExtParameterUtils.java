// Stand-in for the shared sourcing module's flow parameters: a parameter of a flow is the field of
// that name on the flow's row (e.g. pds_flowconfig.isopenbysupplier); an unset one gives the default.
package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ExtParameterUtils {

    public static Object getExtParameterValueById(String entityName, long id, String paramKey, Object defaultValue,
                                                  Object billId) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(id, entityName);
        if (row == null || !row.containsProperty(paramKey) || row.get(paramKey) == null) {
            return defaultValue;
        }
        return row.get(paramKey);
    }

    /** True for Boolean true, "1" and "true". */
    public static boolean convertToBoolen(Object value) {
        return PdsCommonUtils.object2Boolean(value);
    }
}
