// Stand-in for the shared sourcing module's common helpers: only what this project calls.
package kd.scm.pds.common.util;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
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

    /** The value's text, or the default for null. */
    public static String object2String(Object value, String defaultValue) {
        return value == null ? defaultValue : value.toString();
    }

    @SafeVarargs
    public static <T> Set<T> buildSet(T... values) {
        return new LinkedHashSet<>(Arrays.asList(values));
    }

    /** Whole rows of the entity that match the filter. */
    public static DynamicObject[] loadBillObjsByQFilter(String entityName, QFilter qfilter) {
        return BusinessDataServiceHelper.load(entityName, "", qfilter.toArray());
    }

    /** Whether rows of the entry are selected on the page. */
    public static boolean isSelectEntry(IFormView view, String entryKey) {
        EntryGrid entryGrid = view.getControl(entryKey);
        return entryGrid.getSelectRows().length > 0;
    }

    /** The sourcing bills that are not a project but belong to one (their project field). */
    public static Set<String> getNotProjectBill() {
        return new HashSet<>(Arrays.asList("src_negotiatebill", "src_decision", "src_bidchange", "src_compare",
                "src_aptitudeaudit", "src_aptitudeaudit2"));
    }

    /** Whether the entity is a sourcing bill: the project or a bill that belongs to one. */
    public static boolean isValidBillType(String entityName) {
        return "src_project".equals(entityName) || getNotProjectBill().contains(entityName);
    }

    /** Whether the current user is an enabled supplier user (pur_supuser). */
    public static boolean isSupUser() {
        QFilter filter = new QFilter("user", "=", RequestContext.get().getCurrUserId());
        filter.and("enable", "=", "1");
        return QueryServiceHelper.exists("pur_supuser", filter.toArray());
    }

    /** The custom parameters that the page was opened with. */
    public static Map<String, Object> getCustomParamMap(IFormView view) {
        return view.getFormShowParameter().getCustomParams();
    }
}
