// Stand-in for the shared sourcing module's sort settings: host rows of pds_orderby (number,
// orderby) give an order-by string by number.
package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PdsOrderByUtils {

    /** The order-by string of the setting, or null when there is none. */
    public static String getOrderByString(String number) {
        DynamicObject setting = QueryServiceHelper.queryOne("pds_orderby", "orderby",
                new QFilter("number", "=", number).toArray());
        return setting == null ? null : setting.getString("orderby");
    }
}
