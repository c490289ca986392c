// Stand-in for the shared supplier-management module's common helpers.
package kd.scm.common.util;

public class CommonUtil {

    /** The parts of the text between the separators, e.g. "1_2" gives {"1", "2"}; none for empty text. */
    public static Object[] str2objs(String text, String separator) {
        if (text == null || text.isEmpty()) {
            return new Object[0];
        }
        return text.split(java.util.regex.Pattern.quote(separator));
    }
}
