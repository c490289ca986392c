// Stand-in for the shared supplier-management module's system parameters: the value of the
// pds_sysparam row whose number is the parameter's name, or null when it is not set.
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ParamUtil {

    public static Object getParamObj(String appParamId, String paramName) {
        DynamicObject param = QueryServiceHelper.queryOne("pds_sysparam", "value",
                new QFilter("number", "=", paramName).toArray());
        return param == null ? null : param.get("value");
    }
}
