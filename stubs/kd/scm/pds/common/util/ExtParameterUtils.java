// Stand-in for the shared sourcing module's extension parameters. A setting row of an entity found
// by number holds its parameters in entryentity_para rows (parameter.number, paramvalue); a flow
// row found by id (e.g. pds_flowconfig) holds each parameter as the field of that name, and an
// unset one gives the default.
package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ExtParameterUtils {

    /** The setting row of the entity with that number, or null. */
    public static DynamicObject getExtParameterObjByNumber(String entityName, String number) {
        return BusinessDataServiceHelper.loadSingle(entityName, "", new QFilter("number", "=", number).toArray());
    }

    /** The parameter's value on the setting row, or the default when it is not given. */
    public static Object getExtParameterValueByNumber(String entityName, String number, String paramKey,
                                                      Object defaultValue) {
        DynamicObject setting = getExtParameterObjByNumber(entityName, number);
        if (setting == null) {
            return defaultValue;
        }
        for (DynamicObject param : setting.getDynamicObjectCollection("entryentity_para")) {
            if (paramKey.equals(param.getString("parameter.number")) && !param.getString("paramvalue").isEmpty()) {
                return param.get("paramvalue");
            }
        }
        return defaultValue;
    }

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
