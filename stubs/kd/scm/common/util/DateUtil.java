// Stand-in for the shared supplier-management module's date helpers: only what this project calls.
package kd.scm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    /** The date in the pattern, "yyyy-MM-dd HH:mm:ss" when none is given; "" for no date. */
    public static String date2str(Date date, String pattern) {
        return date == null ? "" : new SimpleDateFormat(pattern == null ? "yyyy-MM-dd HH:mm:ss" : pattern).format(date);
    }

    /** The date the text gives in that pattern, or null when it gives none. */
    public static Date string2date(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
