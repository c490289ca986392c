// Stand-in for the shared sourcing module's collection helpers.
package kd.scm.pds.common.util;

import java.util.Collection;

public class CollectionUtils {

    public static boolean isEmpty(Collection<?> values) {
        return values == null || values.isEmpty();
    }
}
