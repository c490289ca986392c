// Stand-in for the shared sourcing module's object pool: objects kept between two requests of one
// user, by key, in memory.
package kd.scm.pds.common.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PdsObjectPools {

    private static final Map<String, Object> POOL = new ConcurrentHashMap<>();

    public static Object getInstance(String key) {
        return POOL.get(key);
    }

    public static void putInstance(String key, Object value) {
        POOL.put(key, value);
    }

    public static void removeInstance(String key) {
        POOL.remove(key);
    }
}
