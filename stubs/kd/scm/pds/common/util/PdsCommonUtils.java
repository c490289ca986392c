// Stand-in for the shared sourcing module's common helpers: only what this project calls.
package kd.scm.pds.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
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

    /** The text of the value, or the default for null or blank text. */
    public static String object2String(Object value, String defaultValue) {
        if (value == null || value.toString().trim().isEmpty()) {
            return defaultValue;
        }
        return value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : value.toString();
    }

    /** True for Boolean true, "1" and "true"; false otherwise. */
    public static boolean object2Boolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = value == null ? "" : value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    public static int object2Integer(Object value) {
        return (int) object2Long(value);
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

    /** The values' texts joined, e.g. buildString(1, "_", 2) gives "1_2". */
    public static String buildString(Object... values) {
        StringBuilder text = new StringBuilder();
        for (Object value : values) {
            text.append(value);
        }
        return text.toString();
    }

    public static <T> Set<T> getIntersectSet(Set<T> first, Set<T> second) {
        Set<T> intersection = new LinkedHashSet<>(first);
        intersection.retainAll(second);
        return intersection;
    }

    public static String list2StringUseTab(List<String> texts) {
        return String.join("\t", texts);
    }

    /** The row's value of the field, or null when the row does not hold it. */
    public static Object getValueFromObj(DynamicObject row, String field) {
        return row == null ? null : row.get(field);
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

    public static DynamicObject[] loadBillObjsByIdSet(String entityName, Set<Long> ids) {
        return BusinessDataServiceHelper.load(entityName, "", new QFilter[] {new QFilter("id", "in", ids)});
    }

    public static DynamicObject[] loadBillObjsByQFilter(String entityName, QFilter filter, String orderBy) {
        return BusinessDataServiceHelper.load(entityName, "", filter.toArray(), orderBy);
    }

    /** A copy of the rows of a multi-value field. */
    public static DynamicObjectCollection cloneCols(DynamicObject row, String field) {
        DynamicObjectCollection source = row.getDynamicObjectCollection(field);
        DynamicObjectCollection copy = new DynamicObjectCollection(source.getDynamicObjectType(), null);
        for (DynamicObject value : source) {
            DynamicObject one = new DynamicObject(source.getDynamicObjectType());
            one.getValues().putAll(value.getValues());
            copy.add(one);
        }
        return copy;
    }

    /** Copies the listed fields that the source holds, except the excluded ones. */
    public static void copyDynamicObjectValue(DynamicObject source, DynamicObject target, List<String> properties,
                                              Set<String> excludedFields, int rowIndex) {
        for (String property : properties) {
            if (!excludedFields.contains(property) && source.containsProperty(property)) {
                target.set(property, source.get(property));
            }
        }
    }

    /** Runs the operation on the row; the result tells whether it succeeded. */
    public static boolean doOperation(DynamicObject row, String operationKey, boolean isStrict) {
        return OperationServiceHelper.executeOperate(operationKey, row.getDataEntityType().getName(),
                new DynamicObject[] {row}, OperateOption.create()).isSuccess();
    }

    public static boolean doOperation(String entityName, Object[] ids, String operationKey, OperateOption option) {
        return OperationServiceHelper.executeOperate(operationKey, entityName, ids,
                option == null ? OperateOption.create() : option).isSuccess();
    }

    /** A bill in saved status (billstatus A, or none yet). */
    public static boolean isSaveStatus(DynamicObject billObj) {
        String status = billObj.getString("billstatus");
        return status.isEmpty() || "A".equals(status);
    }

    /** The flow of the project opens bids supplier by supplier (flow parameter isopenbysupplier). */
    public static boolean isOpenBySupplier(DynamicObject billObj) {
        return ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById("pds_flowconfig",
                billObj.getLong("srctype.id"), "isopenbysupplier", false, billObj.getPkValue()));
    }

    /** A page that shows a stored bill (not a list). */
    public static boolean isValidBillType(IFormView view) {
        if (view == null || view.getModel() == null || view.getModel().getDataEntity() == null) {
            return false;
        }
        DynamicObject billObj = view.getModel().getDataEntity();
        return !"bos_list".equals(billObj.getDataEntityType().getName()) && object2Long(billObj.getPkValue()) > 0;
    }

    public static void refreshParentView(IFormView view) {
        if (view.getParentView() != null) {
            view.getParentView().invokeOperation("refresh");
        }
    }

    /** The bills that belong to a project through their project field, rather than being the project. */
    public static Set<String> getNotProjectBill() {
        return buildSet("src_negotiatebill", "src_bidchange", "src_batchdecision", "src_decision", "src_compare",
                "src_aptitudeaudit", "src_aptitudeaudit2");
    }

    /** The project's placeholder package for rows without a package ("ByItem"), or null. */
    public static DynamicObject getNoPackageNameObj(long projectId) {
        QFilter filter = new QFilter("project", "=", projectId);
        filter.and("packagename", "=", "ByItem");
        return QueryServiceHelper.queryOne("src_packagef7", "id", filter.toArray());
    }

    @SafeVarargs
    public static <T> List<T> buildList(T... values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    /** Appends the result's message and the message of each of its errors. */
    public static void buildOpErrorMessage(OperationResult result, StringBuilder message) {
        message.append(result.getMessage());
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            message.append(info.getMessage());
        }
    }

    /** Deletes the components of the bill's template, then the bill. */
    public static void deleteBillAndComp(DynamicObject billObj) {
        String entityName = billObj.getDataEntityType().getName();
        for (String compKey : TemplateUtil.getAllCompKeyListByTplEntry(billObj)) {
            DeleteServiceHelper.delete(compKey,
                    TemplateUtil.getComponentQfilter(billObj.getPkValue(), entityName, compKey).toArray());
        }
        DeleteServiceHelper.delete(entityName, new Object[] {billObj.getPkValue()});
    }

    /** Whether the current user is a company user: one granted permissions (perm_userperm). */
    public static boolean isCompanyUser() {
        return QueryServiceHelper.exists("perm_userperm",
                new QFilter("user", "=", RequestContext.get().getCurrUserId()).toArray());
    }

    /** Runs the operation on the stored bill of that id. */
    public static OperationResult doOperation(String entityName, long id, String operationKey,
                                              OperateOption option) {
        return OperationServiceHelper.executeOperate(operationKey, entityName, new Object[] {id}, option);
    }
}
