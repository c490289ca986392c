// Stand-in for the shared sourcing module's extension-filter helpers. A filter field that a
// setting leaves empty restricts nothing, so each field filter also matches the empty value. A
// handler limited to some source types or flows has pds_extfilter rows (number, pluginname,
// sourcetype, srctype); an empty value matches every project.
package kd.scm.pds.common.extfilter;

import java.util.Collection;
import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.util.PdsCommonUtils;



public class ExtFilterUtils {

    /** The base-data field is the row, or empty. */
    public static QFilter getBaseDataFilter(String field, long id) {
        return new QFilter(field, "=", id).or(field, "=", 0L);
    }

    /** The multi-value base-data field holds the row, or nothing. */
    public static QFilter getMultiBaseDataFilter(String field, long id) {
        return getBaseDataFilter(field + ".fbasedataid", id);
    }

    /** The text field is the value, or empty. */
    public static QFilter getStringFilter(String field, String value) {
        return new QFilter(field, "=", value).or(field, "=", "");
    }

    /** The text field is one of the values, or empty. */
    public static QFilter getStringFilter(String field, Set<String> values) {
        return new QFilter(field, "in", values).or(field, "=", "");
    }

    /** The base-data row that the bill's field holds, or null. */
    public static DynamicObject getBaseObjFromBillObj(DynamicObject billObj, String field) {
        return billObj == null ? null : billObj.getDynamicObject(field);
    }

    /**
     * Ands into the context's filter, for each field named in the setting's filterfield (comma
     * separated), a filter on the value that the bill holds in that field.
     */
    public static void getFieldMatchQFilter(ExtFilterContext context, DynamicObject extFilterObj,
                                            DynamicObject billObj) {
        if (extFilterObj == null) {
            return;
        }
        for (String field : extFilterObj.getString("filterfield").split(",")) {
            if (field.trim().isEmpty()) {
                continue;
            }
            Object value = billObj.get(field.trim());
            QFilter qfilter = value instanceof DynamicObject
                    ? getBaseDataFilter(field.trim(), PdsCommonUtils.object2Long(value))
                    : getStringFilter(field.trim(), value == null ? "" : value.toString());
            if (context.getQfilter() == null) {
                context.setQfilter(qfilter);
            } else {
                context.getQfilter().and(qfilter);
            }
        }
    }

    /** The id of the business node (pds_biznode) of the entity, 0 when it has none. */
    public static long getBizNodeId(String entityName) {
        DynamicObject node = QueryServiceHelper.queryOne("pds_biznode", "id",
                new QFilter("bizobject", "=", entityName).toArray());
        return node == null ? 0L : node.getLong("id");
    }

    /** The text field equals the value (an unset field counts as ""), or is one of the values. */
    public static QFilter getStringFilter(String field, Object value) {
        if (value instanceof Collection) {
            return new QFilter(field, "in", value);
        }
        return new QFilter(field, "=", value == null ? "" : value.toString());
    }

    /** The multi-value field holds the id. */
    public static QFilter getMultiBaseDataFilter(String field, Object id) {
        return new QFilter(field + ".fbasedataid", "=", id);
    }

    /**
     * Whether the handler applies to the project of the context: it has no row under the number,
     * or one whose source type and flow are empty or the project's.
     */
    public static boolean isMatchSourceTypeAndSourceFlow(ExtPluginContext context, String className, String number) {
        QFilter filter = new QFilter("number", "=", number).and("pluginname", "=", className);
        filter.and("enable", "=", "1").and("status", "=", "C");
        DynamicObjectCollection rows = QueryServiceHelper.query("pds_extfilter", "sourcetype,srctype",
                filter.toArray());
        DynamicObject projectObj = context.getProjectObj() != null ? context.getProjectObj()
                : getProjectObjFromBillObj(context.getBillObj() != null ? context.getBillObj() : context.getCompObj());
        long sourceType = projectObj == null ? 0L : projectObj.getLong("sourcetype.id");
        long srcType = projectObj == null ? 0L : projectObj.getLong("srctype.id");
        return rows.isEmpty() || rows.stream().anyMatch(row -> isEmptyOr(row.getLong("sourcetype"), sourceType)
                && isEmptyOr(row.getLong("srctype"), srcType));
    }

    private static boolean isEmptyOr(long value, long projectValue) {
        return value == 0L || value == projectValue;
    }

    /** The same for the project, or else the bill, of a filter context. */
    public static boolean isMatchSourceTypeAndSourceFlow(ExtFilterContext context, String className, String number) {
        ExtPluginContext pluginContext = new ExtPluginContext();
        pluginContext.setProjectObj(context.getProjectObj());
        pluginContext.setBillObj(context.getBillObj());
        return isMatchSourceTypeAndSourceFlow(pluginContext, className, number);
    }

    /** The filter of field within the row's date range (both ends kept), or null when no end is set. */
    public static QFilter getDateScopeFilter(DynamicObject row, String dateFromField, String dateToField, String field) {
        Date dateFrom = row.getDate(dateFromField);
        Date dateTo = row.getDate(dateToField);
        if (dateFrom == null && dateTo == null) {
            return null;
        }
        QFilter filter = new QFilter(field, ">=", dateFrom == null ? new Date(0L) : dateFrom);
        if (dateTo != null) {
            filter.and(field, "<=", dateTo);
        }
        return filter;
    }

    /**
     * The project of a bill: the project itself, the bill's project, or (for a component) the project
     * of its bill, which shares the project's id.
     */
    public static DynamicObject getProjectObjFromBillObj(DynamicObject billObj) {
        if (billObj == null) {
            return null;
        }
        if ("src_project".equals(billObj.getDataEntityType().getName())) {
            return billObj;
        }
        long projectId = billObj.getLong("project.id");
        if (projectId == 0L) {
            projectId = billObj.getLong("parentid");
        }
        return projectId == 0L ? null : BusinessDataServiceHelper.loadSingle(projectId, "src_project");
    }
}
