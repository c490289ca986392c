// Stand-in for the shared sourcing module's sourcing parameters: the result codes that count as an
// award are the system parameter resultvalue (pds_sysparam, codes separated by commas), by default
// won (1) and cultivated (5).
package kd.scm.pds.common.util;

import java.util.Set;

import kd.scm.common.util.ParamUtil;

public class PdsParameterUtils {

    public static Set<String> getResultValueSet() {
        Object value = ParamUtil.getParamObj("", "resultvalue");
        return PdsCommonUtils.buildSet((value == null ? "1,5" : value.toString()).split(","));
    }
}
