// Stand-in for the shared sourcing module's common helpers: only what this project calls.
package kd.scm.pds.common.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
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
import kd.bos.orm.DataStore;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.enums.BidOpenStatusEnums;




public class PdsCommonUtils {

    /** Any number, numeric text or row to its long id; 0 for null, empty or other text. */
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
        try {
            return new BigDecimal(value.toString().trim()).longValue();
        } catch (NumberFormatException e) {
            return 0L;
        }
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

    /** Copies the listed head values that the source holds (entries aside); seq is set when not negative. */
    public static void copyDynamicObjectValue(DynamicObject source, DynamicObject target, List<String> properties,
                                              Set<String> excludedFields, int seq) {
        for (String property : properties) {
            if (excludedFields.contains(property) || !source.containsProperty(property)
                    || source.get(property) instanceof DynamicObjectCollection) {
                continue;
            }
            target.set(property, source.get(property));
        }
        if (seq >= 0) {
            target.set("seq", seq);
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

    public static long getPkValue(DynamicObject row) {
        return row == null ? 0L : object2Long(row.getPkValue());
    }

    /** The ids held by a collection (or comma-separated text), as longs. */
    public static Set<Long> object2Set(Object value) {
        Set<Long> ids = new LinkedHashSet<>();
        if (value instanceof Collection) {
            for (Object one : (Collection<?>) value) {
                ids.add(object2Long(one));
            }
        } else if (value != null) {
            for (String one : value.toString().split(",")) {
                if (!one.trim().isEmpty()) {
                    ids.add(object2Long(one));
                }
            }
        }
        return ids;
    }

    public static Set<String> buildSet(String... values) {
        return new LinkedHashSet<>(Arrays.asList(values));
    }

    /** Gives the row an id when it has none. */
    public static void setPrimaryKey(DynamicObject row) {
        ORM.create().setPrimaryKey(row);
    }

    /** The number the coding rule gives a bill of the entity: the entity and a number from the store's sequence. */
    public static void setBillNo(String entityName, DynamicObject billObj) {
        billObj.set("billno", entityName + "-" + DataStore.newId());
    }

    /** The id of the row of that number, 0 when there is none. */
    public static long getBasedataIdByNumber(String entityName, String number) {
        DynamicObject row = QueryServiceHelper.queryOne(entityName, "id", new QFilter("number", "=", number).toArray());
        return row == null ? 0L : row.getLong("id");
    }

    /** The id of the project (src_project) of that bill number, 0 when there is none. */
    public static long getProjectIdByProjectNo(String billNo) {
        DynamicObject row = QueryServiceHelper.queryOne("src_project", "id", new QFilter("billno", "=", billNo).toArray());
        return row == null ? 0L : row.getLong("id");
    }

    /** The pds_extdata row of that number (a source type, say), or null. */
    public static DynamicObject getSrmExtData(String number) {
        return BusinessDataServiceHelper.loadSingle("pds_extdata", "id,number",
                new QFilter("number", "=", number).toArray());
    }

    /** A copy of the attachments the row holds under that field (empty when none). */
    public static DynamicObjectCollection cloneAttachment(DynamicObject row, String field) {
        DynamicObjectCollection copies = new DynamicObjectCollection();
        if (row.get(field) instanceof DynamicObjectCollection) {
            for (DynamicObject attachment : row.getDynamicObjectCollection(field)) {
                DynamicObject copy = copies.addNew();
                copyValues(attachment, copy, Collections.singleton("id"), false);
            }
        }
        return copies;
    }

    public static void copyDynamicObjectEntryValue(DynamicObjectCollection sourceRows, DynamicObject sourceObj,
                                                   String sourceEntryKey, DynamicObject targetObj,
                                                   String targetEntryKey, Set<String> excludedFields, boolean isClear,
                                                   boolean isCopyPk) {
        copyDynamicObjectEntryValue(sourceRows, sourceObj, sourceEntryKey, targetObj, targetEntryKey, excludedFields,
                isClear, isCopyPk, false);
    }

    /**
     * Appends a copy of each source row (sourceRows, or the source's entry) to the target's entry,
     * leaving out the excluded fields (none when null); the target entry is emptied first when
     * isClear, the row ids are kept only when isCopyPk (each new row then also names its source row in
     * "<targetEntry>_entryid"), and the new rows are numbered 1, 2, ... when isResetSeq.
     */
    public static void copyDynamicObjectEntryValue(DynamicObjectCollection sourceRows, DynamicObject sourceObj,
                                                   String sourceEntryKey, DynamicObject targetObj,
                                                   String targetEntryKey, Set<String> excludedFields, boolean isClear,
                                                   boolean isCopyPk, boolean isResetSeq) {
        DynamicObjectCollection rows = sourceRows != null ? sourceRows
                : sourceObj.getDynamicObjectCollection(sourceEntryKey);
        DynamicObjectCollection targetRows = targetObj.getDynamicObjectCollection(targetEntryKey);
        if (isClear) {
            targetRows.clear();
        }
        int seq = 1;
        for (DynamicObject row : new ArrayList<>(rows)) {
            DynamicObject newRow = targetRows.addNew();
            copyValues(row, newRow, excludedFields == null ? Collections.emptySet() : excludedFields, isCopyPk);
            if (isCopyPk) {
                newRow.set(targetEntryKey + "_entryid", row.getPkValue());
            }
            if (isResetSeq) {
                newRow.set("seq", seq++);
            }
        }
    }

    private static void copyValues(DynamicObject source, DynamicObject target, Set<String> excludedFields,
                                   boolean isCopyPk) {
        for (Map.Entry<String, Object> value : source.getValues().entrySet()) {
            String name = value.getKey();
            if (excludedFields.contains(name) || "id".equals(name) && !isCopyPk) {
                continue;
            }
            if (value.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection copies = target.getDynamicObjectCollection(name);
                for (DynamicObject child : (DynamicObjectCollection) value.getValue()) {
                    copyValues(child, copies.addNew(), excludedFields, isCopyPk);
                }
            } else {
                target.set(name, value.getValue());
            }
        }
    }

    /** The field-map rows (pds_fieldmapper) of the number and entities given (null: any). */
    private static DynamicObject[] loadFieldMappers(String number, String sourceEntity, String targetEntity) {
        List<QFilter> filters = new ArrayList<>();
        if (number != null) {
            filters.add(new QFilter("number", "=", number));
        }
        if (sourceEntity != null) {
            filters.add(new QFilter("sourceentity", "=", sourceEntity));
        }
        if (targetEntity != null) {
            filters.add(new QFilter("targetentity", "=", targetEntity));
        }
        return BusinessDataServiceHelper.load("pds_fieldmapper", "id", filters.toArray(new QFilter[0]));
    }

    /** The target fields of the field maps. */
    public static List<String> getPropertiesFromFieldMapper(String number, String sourceEntity, String targetEntity) {
        List<String> fields = new ArrayList<>();
        for (DynamicObject mapper : loadFieldMappers(number, sourceEntity, targetEntity)) {
            for (DynamicObject row : mapper.getDynamicObjectCollection("entryentity")) {
                fields.add(row.getString("targetfield"));
            }
        }
        return fields;
    }

    /** The target fields of the field maps by where they are: "head", or the entry of an "entry.field". */
    public static Map<String, List<String>> getPropertiesMapFromFieldMapper(String number, String sourceEntity,
                                                                          String targetEntity, String mapType) {
        Map<String, List<String>> fields = new HashMap<>(4);
        for (String field : getPropertiesFromFieldMapper(number, sourceEntity, targetEntity)) {
            int dot = field.indexOf('.');
            String where = dot < 0 ? "head" : field.substring(0, dot);
            fields.computeIfAbsent(where, key -> new ArrayList<>()).add(dot < 0 ? field : field.substring(dot + 1));
        }
        return fields;
    }

    /** The component keys that a field map from the entity reaches. */
    public static Set<String> getFieldMapperCompKeys(String sourceEntity, List<String> compKeys) {
        Set<String> keys = new LinkedHashSet<>();
        for (String compKey : compKeys) {
            if (loadFieldMappers(null, sourceEntity, compKey).length > 0) {
                keys.add(compKey);
            }
        }
        return keys;
    }

    /**
     * Copies the head fields of the field maps from the source to the target. The maps hold the
     * rows under "id_entity" keys; a row that is not there is loaded and added. A target that is no
     * row of its entity is the project's component of that entity.
     */
    public static void copyDynamicObjectValueByFieldMap(String sourceEntity, long sourceId,
                                                        Map<String, DynamicObject> sourceMap, String targetEntity,
                                                        long targetId, Map<String, DynamicObject> targetMap) {
        DynamicObject[] mappers = loadFieldMappers(null, sourceEntity, targetEntity);
        if (mappers.length == 0) {
            return;
        }
        String sourceKey = buildString(sourceId, "_", sourceEntity);
        DynamicObject source = sourceMap.get(sourceKey);
        if (source == null) {
            source = BusinessDataServiceHelper.loadSingle(sourceId, sourceEntity);
            if (source == null) {
                return;
            }
            sourceMap.put(sourceKey, source);
        }
        String targetKey = buildString(targetId, "_", targetEntity);
        DynamicObject target = targetMap.get(targetKey);
        if (target == null) {
            target = BusinessDataServiceHelper.loadSingle(targetId, targetEntity);
            if (target == null) {
                target = ComponentUtils.getOrCreateCompData("src_project", targetId, targetEntity);
            }
            targetMap.put(targetKey, target);
        }
        for (DynamicObject mapper : mappers) {
            for (DynamicObject row : mapper.getDynamicObjectCollection("entryentity")) {
                String field = row.getString("targetfield");
                if (field.indexOf('.') < 0) {
                    target.set(field, source.get(row.getString("sourcefield")));
                }
            }
        }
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

    /** The items of the first list that the second holds, in the first list's order. */
    public static <T> List<T> getIntersectList(List<T> first, List<T> second) {
        List<T> intersection = new ArrayList<>(first);
        intersection.retainAll(second);
        return intersection;
    }

    /** Runs the operation of the row's entity on the row. */
    public static OperationResult doOperation(DynamicObject row, String operationKey) {
        return OperationServiceHelper.executeOperate(operationKey, row.getDataEntityType().getName(),
                new DynamicObject[] {row}, OperateOption.create());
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

    /** The system that purchase orders are pushed to (pds_sysparam connecterp): "0" for this one. */
    public static String getConnectErp() {
        DynamicObject param = QueryServiceHelper.queryOne("pds_sysparam", "value",
                new QFilter("number", "=", "connecterp").toArray());
        return param == null || param.getString("value").isEmpty() ? "0" : param.getString("value");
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

    /** Empties the row's head fields that are excluded. */
    public static void cleanExcludedFieldValue(DynamicObject row, Set<String> excludedFields) {
        for (String field : excludedFields) {
            if (row.containsProperty(field) && !(row.get(field) instanceof DynamicObjectCollection)) {
                row.set(field, null);
            }
        }
    }

    /** The custom parameter that the page, or the nearest page above it, was opened with. */
    public static Object getCustomParamValue(IFormView view, String key) {
        for (IFormView page = view; page != null; page = page.getParentView()) {
            Object value = page.getFormShowParameter().getCustomParam(key);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /** "supplierId_packageId" of a row for the supplier (package 0, or the given one, when not by package). */
    public static String getSup_Pkg_Key(DynamicObject row, boolean isByPackage, long supplierId, long packageId) {
        long rowPackageId = isByPackage ? object2Long(row.get("package")) : packageId;
        return supplierId + "_" + rowPackageId;
    }

    /** The suppliers (bd_supplier) of the current user's business partners (pur_supuser). */
    public static List<Long> getSupplierByUserOfBizPartner() {
        QFilter userFilter = new QFilter("user", "=", RequestContext.get().getCurrUserId());
        userFilter.and("enable", "=", "1");
        Set<Long> bizPartnerIds = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("pur_supuser", "bizpartner", userFilter.toArray())) {
            bizPartnerIds.add(row.getLong("bizpartner"));
        }
        List<Long> supplierIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_supplier", "id",
                new QFilter("bizpartner", "in", bizPartnerIds).toArray())) {
            supplierIds.add(row.getLong("id"));
        }
        return supplierIds;
    }

    /** The tax type (taxtype) of the component page's bill: of the page or the nearest page above it. */
    public static String getTaxTypeByCompView(IFormView view) {
        return getValueByCompView(view, "taxtype");
    }

    /** The tiered-price type (tieredtype) of the component page's bill. */
    public static String getTieredTypeByCompView(IFormView view) {
        return getValueByCompView(view, "tieredtype");
    }

    private static String getValueByCompView(IFormView view, String field) {
        for (IFormView page = view; page != null; page = page.getParentView()) {
            String value = page.getModel().getDataEntity().getString(field);
            if (!value.isEmpty()) {
                return value;
            }
        }
        return "";
    }

    /** The tender components show once bids are opened (openstatus past not opened). */
    public static boolean isShowTenderBeforeBidOpen(DynamicObject billObj) {
        return isOpened(billObj);
    }

    /** The item list shows once bids are opened: hidden before, shown during and after. */
    public static boolean isShowPurlistItemBeforeOpen(DynamicObject billObj) {
        return isOpened(billObj);
    }

    private static boolean isOpened(DynamicObject billObj) {
        String openStatus = billObj.getString("openstatus");
        return !openStatus.isEmpty() && !BidOpenStatusEnums.NOOPEN.getValue().equals(openStatus);
    }

    /** Whether the page is a supplier's (a tnd_ entity); the default when there is no page. */
    public static boolean isTnd(IFormView view, boolean defaultValue) {
        if (view == null) {
            return defaultValue;
        }
        return view.getEntityId() != null && view.getEntityId().startsWith("tnd_");
    }

    /** The address of the current login: this machine. */
    public static String getLoginIp() {
        return java.net.InetAddress.getLoopbackAddress().getHostAddress();
    }

    /** The pool key of a page opened from the view for the entity and key. */
    public static String getPageIdKey(IFormView view, String entityId, String key) {
        return buildString(view.getPageId(), "_", entityId, "_", key);
    }

    /** Copies the source's fields into the page's entry row, the excluded ones left out. */
    public static void copyDynamicObjectValue(DynamicObject source, List<String> properties, Set<String> excludedFields,
                                              kd.bos.entity.datamodel.IDataModel model, int rowIndex) {
        for (String property : properties) {
            if (excludedFields.contains(property) || !source.containsProperty(property)
                    || source.get(property) instanceof DynamicObjectCollection) {
                continue;
            }
            model.setValue(property, source.get(property), rowIndex);
        }
    }

    /** Sets the values of the map on each row of the entity that matches, and saves them. */
    public static void updateObjectValue(String entityName, QFilter filter, Map<String, Object> values) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityName, String.join(",", values.keySet()),
                filter.toArray());
        for (DynamicObject row : rows) {
            setObjectValueFromMap(row, values);
        }
        saveDynamicObjects(rows);
    }

    /** Sets each value of the map (none when null) on the row's field of that name. */
    @SuppressWarnings("rawtypes")
    public static void setObjectValueFromMap(DynamicObject row, Map values) {
        if (values == null) {
            return;
        }
        for (Object entry : values.entrySet()) {
            row.set(String.valueOf(((Map.Entry) entry).getKey()), ((Map.Entry) entry).getValue());
        }
    }

    /** Whether two multi-value fields hold the same ids, whatever their order. */
    public static boolean isEqualCollection(DynamicObjectCollection first, DynamicObjectCollection second) {
        return getMultiBaseDataIdSet(first).equals(getMultiBaseDataIdSet(second));
    }

    /** The field name before the last subfix: "bidder_new" and "_" give "bidder". */
    public static String getFieldNameBySubfix(String field, String subfix) {
        int index = field.lastIndexOf(subfix);
        return index < 0 ? field : field.substring(0, index);
    }

    /** Copies the source's field into the target's field; a multi-value field as a copy of its rows. */
    public static void copyObjectValue(DynamicObject source, String sourceField, DynamicObject target,
                                       String targetField) {
        Object value = source.get(sourceField);
        target.set(targetField, value instanceof DynamicObjectCollection ? cloneCols(source, sourceField) : value);
    }

    /** The id of the business node (pds_biznode) whose number is the entity, 0 when there is none. */
    public static long getNodeIdByEntityName(String entityName) {
        return getBasedataIdByNumber("pds_biznode", entityName);
    }

    /** The id of the row's base-data field, 0 when it is empty. */
    public static long getBaseDataId(DynamicObject row, String field) {
        return row.getLong(field + ".id");
    }
}
