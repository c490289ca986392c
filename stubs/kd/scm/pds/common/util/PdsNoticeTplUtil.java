// Stand-in for the shared sourcing module's notice-template helpers: a field value as the notice
// shows it.
package kd.scm.pds.common.util;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class PdsNoticeTplUtil {

    /**
     * A base-data row gives its name, a date its text in the field format (default yyyy-MM-dd), a
     * number its plain text; null gives "".
     */
    public static Object getVal(DynamicObject obj, Object attribute, String fieldFormat) {
        if (attribute == null) {
            return "";
        }
        if (attribute instanceof DynamicObject) {
            return ((DynamicObject) attribute).getString("name");
        }
        if (attribute instanceof Date) {
            return new SimpleDateFormat(fieldFormat == null ? "yyyy-MM-dd" : fieldFormat).format((Date) attribute);
        }
        if (attribute instanceof BigDecimal) {
            return ((BigDecimal) attribute).stripTrailingZeros().toPlainString();
        }
        return attribute;
    }
}
