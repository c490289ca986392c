// Stand-in for the shared supplier-management module's system parameters: the value of the
// pds_sysparam row of that number, as stored (null when not set).
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ParamUtil {

    public static Object getParamObj(String appId, String paramName) {
        DynamicObject param = QueryServiceHelper.queryOne("pds_sysparam", "value",
                new QFilter("number", "=", paramName).toArray());
        return param == null ? null : param.get("value");
    }
}
