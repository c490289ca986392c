// Stand-in for the shared sourcing module's exchange-rate helper: an org's rate table is the
// exratetable of its bos_org row.
package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SrcExchangeRateUtils {

    public static long getRateTableIdByOrg(long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "exratetable",
                new QFilter("id", "=", orgId).toArray());
        return org == null ? 0L : org.getLong("exratetable");
    }
}
