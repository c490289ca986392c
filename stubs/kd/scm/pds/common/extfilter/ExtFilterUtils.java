// Stand-in for the shared sourcing module's extension-filter helpers: only what this project calls.
package kd.scm.pds.common.extfilter;

import java.util.Collection;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;

public class ExtFilterUtils {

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

    /** Whether an enabled, audited handler row is registered under the number (of that class, when given). */
    public static boolean isMatchSourceTypeAndSourceFlow(ExtPluginContext context, String className, String number) {
        QFilter filter = new QFilter("number", "=", number);
        filter.and("enable", "=", "1");
        filter.and("status", "=", "C");
        if (className != null) {
            filter.and("pluginname", "=", className);
        }
        return QueryServiceHelper.exists("pds_extplugin", filter.toArray());
    }
}
