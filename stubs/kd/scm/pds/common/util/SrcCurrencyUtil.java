// Stand-in for the shared sourcing module's currency helpers.
package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SrcCurrencyUtil {

    /** The base currency of the org (bos_org.currency), 0 when none is set. */
    public static long getBaseCurrIdByOrg(long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "currency",
                new QFilter("id", "=", orgId).toArray());
        return org == null ? 0L : org.getLong("currency");
    }
}
