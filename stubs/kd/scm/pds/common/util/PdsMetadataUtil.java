// Stand-in for the shared sourcing module's metadata helpers. With no schema, an entity's fields
// are the properties that its rows have been given.
package kd.scm.pds.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.scm.common.util.DynamicObjectUtil;

public class PdsMetadataUtil {

    /** The entity's fields: only the head's when headOnly; the id when includeId. */
    public static Set<String> getAllProSet(String entityName, boolean headOnly, boolean includeId) {
        Set<String> pros = new LinkedHashSet<>();
        for (String field : DynamicObjectUtil.getSelectfields(entityName, !headOnly).split(",")) {
            if (includeId || !"id".equals(field)) {
                pros.add(field);
            }
        }
        return pros;
    }
}
