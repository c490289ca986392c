// Stand-in for the shared supplier-management module's application parameters: the rows of
// pds_sysparam (number, value) named by the parameter key.
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ParamUtil {

    /** The value of the application's parameter, as it was stored; null when it is not set. */
    public static Object getParamObj(String appId, String key) {
        DynamicObject param = QueryServiceHelper.queryOne("pds_sysparam", "value",
                new QFilter("number", "=", key).toArray());
        return param == null ? null : param.get("value");
    }
}
