// Stand-in for the shared supplier-management module's common helpers: only what this project
// calls.
package kd.scm.common.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;

public class CommonUtil {

    /** A bill number from the entity and the server time, e.g. "TND_QUOTEBILL-20240101120000123". */
    public static String getBillnoByDate(DynamicObject billObj) {
        return billObj.getDataEntityType().getName().toUpperCase(Locale.ROOT) + "-"
                + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(TimeServiceHelper.now());
    }

    /** The parts of the text between the separators, e.g. "1_2" gives {"1", "2"}; none for empty text. */
    public static Object[] str2objs(String text, String separator) {
        if (text == null || text.isEmpty()) {
            return new Object[0];
        }
        return text.split(java.util.regex.Pattern.quote(separator));
    }
}
