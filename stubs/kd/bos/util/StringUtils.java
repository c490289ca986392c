// Stand-in for the host platform's string checks (the util package's form).
package kd.bos.util;

public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean isNull(String text) {
        return text == null || text.trim().isEmpty();
    }
}
