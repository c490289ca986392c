// Stand-in for the shared sourcing module's sourcing parameters.
package kd.scm.pds.common.util;

import java.util.Set;

public class PdsParameterUtils {

    /** The purchase-list results that award the row a share: won (1) and cultivated (5). */
    public static Set<String> getResultValueSet() {
        return PdsCommonUtils.buildSet("1", "5");
    }
}
