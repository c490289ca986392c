// Stand-in for the shared supplier-management module's business-partner helper.
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizPartnerUtil {

    /** The business partner of a supplier (bd_supplier.bizpartner), or 0 when it has none. */
    public static Long getBizPartnerBySupplier(Long supplierId) {
        if (supplierId == null) {
            return 0L;
        }
        DynamicObject row = QueryServiceHelper.queryOne("bd_supplier", "bizpartner",
                new QFilter("id", "=", supplierId).toArray());
        return row == null ? 0L : row.getLong("bizpartner");
    }
}
