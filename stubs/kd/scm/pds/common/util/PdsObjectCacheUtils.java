// Stand-in for the shared sourcing module's project parameter cache: values by project, in memory.
package kd.scm.pds.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PdsObjectCacheUtils {

    private static final Map<Long, Map<String, Object>> PROJECT_PARAMS = new ConcurrentHashMap<>();

    public static void setProjectParam(long projectId, String key, Object value) {
        PROJECT_PARAMS.computeIfAbsent(projectId, id -> new ConcurrentHashMap<>()).put(key, value);
    }

}
