// Stand-in for the host platform's string checks (utility package): those of the data-entity
// package, and isNull.
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {

    /** Null, blank or the text "null". */
    public static boolean isNull(String text) {
        return text == null || text.trim().isEmpty() || "null".equalsIgnoreCase(text.trim());
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }
}
