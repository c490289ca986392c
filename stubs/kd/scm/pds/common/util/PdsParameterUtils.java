// Stand-in for the shared sourcing module's parameter helpers: the result codes that count as an
// award are the system parameter resultvalue (pds_sysparam, codes separated by commas), else "1".
package kd.scm.pds.common.util;

import java.util.Set;

import kd.scm.common.util.ParamUtil;

public class PdsParameterUtils {

    public static Set<String> getResultValueSet() {
        Object value = ParamUtil.getParamObj("", "resultvalue");
        return PdsCommonUtils.buildSet((value == null ? "1" : value.toString()).split(","));
    }
}
