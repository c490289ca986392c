// Stand-in for the shared sourcing module's common helpers: only what this project calls.
package kd.scm.pds.common.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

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

    /** True for Boolean true, a non-zero number, "1" and "true". */
    public static boolean object2Boolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value == null ? "" : value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    public static int object2Integer(Object value) {
        return (int) object2Long(value);
    }

    /** The value as a number; zero for null or empty text. */
    public static BigDecimal object2BigDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        String text = value == null ? "" : value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    /** A date, a time in milliseconds, or text in "yyyy-MM-dd[ HH:mm:ss]"; null for anything else. */
    public static Date object2Date(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        for (String pattern : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(pattern).parse(value.toString().trim());
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }

    public static DynamicObject object2DynamicObject(Object value) {
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public static DynamicObjectCollection object2DynamicObjectCollection(Object value) {
        return value instanceof DynamicObjectCollection ? (DynamicObjectCollection) value : null;
    }

    /** The base-data row's name, else its number, else its id. */
    public static String getBaseDataName(DynamicObject row) {
        for (String field : new String[] {"name", "number"}) {
            String text = row.getString(field);
            if (!text.isEmpty()) {
                return text;
            }
        }
        return String.valueOf(row.getPkValue());
    }

    /** The names of the rows that a multi-value field holds, comma separated. */
    public static String getMultiBaseDataName(DynamicObjectCollection rows) {
        StringBuilder names = new StringBuilder();
        for (DynamicObject row : rows) {
            DynamicObject value = row.getDynamicObject("fbasedataid");
            names.append(names.length() == 0 ? "" : ",").append(getBaseDataName(value == null ? row : value));
        }
        return names.toString();
    }

    /** The ids of the rows that a multi-value field holds. */
    public static Set<Long> getMultiBaseDataIdSet(DynamicObjectCollection rows) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            DynamicObject value = row.getDynamicObject("fbasedataid");
            ids.add(object2Long(value == null ? row : value));
        }
        return ids;
    }

    public static <T> Set<T> getIntersectSet(Set<T> first, Set<T> second) {
        Set<T> intersection = new LinkedHashSet<>(first);
        intersection.retainAll(second);
        return intersection;
    }

    /** The items of the first list that the second holds, in the first list's order. */
    public static <T> List<T> getIntersectList(List<T> first, List<T> second) {
        List<T> intersection = new ArrayList<>(first);
        intersection.retainAll(second);
        return intersection;
    }

    public static void saveDynamicObjects(DynamicObject... rows) {
        if (rows != null && rows.length > 0) {
            SaveServiceHelper.save(rows);
        }
    }

    public static void saveDynamicObjects(List<DynamicObject> rows) {
        if (rows != null) {
            saveDynamicObjects(rows.toArray(new DynamicObject[0]));
        }
    }

    /** Runs the operation of the row's entity on the row. */
    public static OperationResult doOperation(DynamicObject row, String operationKey) {
        return OperationServiceHelper.executeOperate(operationKey, row.getDataEntityType().getName(),
                new DynamicObject[] {row}, OperateOption.create());
    }

    public static void refreshParentView(IFormView view) {
        if (view.getParentView() != null) {
            view.getParentView().invokeOperation("refresh");
        }
    }

    /** New rows with the values of the rows, for a new owner. */
    public static DynamicObjectCollection cloneCols(DynamicObjectCollection rows) {
        DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
        for (DynamicObject row : rows) {
            DynamicObject one = new DynamicObject(rows.getDynamicObjectType());
            for (Map.Entry<String, Object> value : row.getValues().entrySet()) {
                one.set(value.getKey(), value.getValue() instanceof DynamicObjectCollection
                        ? cloneCols((DynamicObjectCollection) value.getValue()) : value.getValue());
            }
            copy.add(one);
        }
        return copy;
    }

    /** Copies the named fields that the source holds, but the excluded ones, onto the target. */
    public static void copyDynamicObjectValue(DynamicObject source, DynamicObject target, List<String> properties,
                                              Set<String> excludedFields, int rowIndex) {
        for (String property : properties) {
            if (!excludedFields.contains(property) && source.containsProperty(property)) {
                Object value = source.get(property);
                target.set(property, value instanceof DynamicObjectCollection
                        ? cloneCols((DynamicObjectCollection) value) : value);
            }
        }
    }

    /**
     * Copies the rows of the source's entry into the target's entry (emptied first when isClear),
     * without their id and seq and the excluded fields. With isSetEntryId each new row keeps the id
     * of its source row in "<targetEntry>_entryid".
     */
    public static void copyDynamicObjectEntryValue(IDataModel model, DynamicObject source, String sourceEntry,
                                                   DynamicObject target, String targetEntry, Set<String> excludedFields,
                                                   boolean isClear, boolean isSetEntryId) {
        DynamicObjectCollection targetRows = target.getDynamicObjectCollection(targetEntry);
        if (isClear) {
            targetRows.clear();
        }
        for (DynamicObject sourceRow : source.getDynamicObjectCollection(sourceEntry)) {
            DynamicObject targetRow = targetRows.addNew();
            List<String> properties = new ArrayList<>(sourceRow.getValues().keySet());
            properties.removeAll(Arrays.asList("id", "seq"));
            copyDynamicObjectValue(sourceRow, targetRow, properties,
                    excludedFields == null ? Collections.emptySet() : excludedFields, -1);
            if (isSetEntryId) {
                targetRow.set(targetEntry + "_entryid", sourceRow.getPkValue());
            }
        }
    }

    /** Gives the bill a new number: the entity's name and a running id. */
    public static void setBillNo(String entityName, DynamicObject billObj) {
        billObj.set("billno", entityName.toUpperCase(Locale.ROOT) + "-" + ORM.create().genLongId(entityName));
    }

    /** The system that purchase orders are pushed to (pds_sysparam connecterp): "0" for this one. */
    public static String getConnectErp() {
        DynamicObject param = QueryServiceHelper.queryOne("pds_sysparam", "value",
                new QFilter("number", "=", "connecterp").toArray());
        return param == null || param.getString("value").isEmpty() ? "0" : param.getString("value");
    }
}
