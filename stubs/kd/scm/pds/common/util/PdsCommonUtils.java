// Stand-in for the shared sourcing module's common helpers: only what this project calls.
package kd.scm.pds.common.util;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PdsCommonUtils {

    /** Any number, numeric text or row to its long id; 0 for null or empty text. */
    public static long object2Long(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof DynamicObject) {
            return object2Long(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    /** Adds the system users of the enabled supplier users (pur_supuser) to userIds. */
    public static void getSupUser(Set<Long> supUserIds, Set<Long> userIds) {
        if (supUserIds == null || supUserIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("id", "in", supUserIds);
        filter.and("enable", "=", "1");
        for (DynamicObject row : QueryServiceHelper.query("pur_supuser", "user", filter.toArray())) {
            userIds.add(row.getLong("user"));
        }
    }

    /** The name of a purchase-list result code; "" for a code that has none. */
    public static String getResultNameByValue(String value) {
        switch (value) {
            case "0":
                return "弃标";
            case "1":
                return "中标";
            case "2":
                return "候补";
            case "3":
                return "未中标";
            case "5":
                return "培育";
            case "6":
                return "不推荐";
            case "7":
                return "合格";
            case "9":
                return "预中标";
            case "-1":
                return "未知";
            default:
                return "";
        }
    }
}
