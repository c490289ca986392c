// Stand-in for the shared sourcing module's source-type helpers: only what this project calls.
package kd.scm.pds.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.scm.pds.common.enums.SourceTypeEnums;

public class SourceTypeUtils {

    /** The push operation keys of every source type. */
    public static Set<String> getAllSourceTypeKey() {
        Set<String> keys = new LinkedHashSet<>();
        for (SourceTypeEnums sourceType : SourceTypeEnums.values()) {
            keys.add(sourceType.getOperateKey());
        }
        return keys;
    }
}
