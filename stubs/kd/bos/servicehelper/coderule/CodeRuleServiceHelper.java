// Stand-in for the host platform's numbering rules: one running number an entity, e.g.
// "SRC_SCORETASK-000001".
package kd.bos.servicehelper.coderule;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    /**
     * The bill and the org are ignored and the format is fixed. The platform builds the number
     * from the coding rule set for the entity.
     */
    public static String getNumber(String entityName, DynamicObject dataEntity, String orgId) {
        long number = COUNTERS.computeIfAbsent(entityName, key -> new AtomicLong()).incrementAndGet();
        return String.format("%s-%06d", entityName.toUpperCase(Locale.ROOT), number);
    }
}
