// Stand-in for the host platform's string checks (ORM package).
package kd.bos.orm.util;

public class StringUtils {

    /** Null, or empty text. */
    public static boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }
}
