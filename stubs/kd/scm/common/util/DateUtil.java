// Stand-in for the shared supplier-management module's date helper.
package kd.scm.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    /** The date in the pattern; "" for no date. */
    public static String date2str(Date date, String pattern) {
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }
}
