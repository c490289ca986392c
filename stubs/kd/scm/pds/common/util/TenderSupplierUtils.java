// Stand-in for the shared sourcing module's helpers of invited suppliers.
package kd.scm.pds.common.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TenderSupplierUtils {

    /**
     * The purchase-list rows the supplier was invited to, by "supplierId_packageId" (package 0 when
     * not by package): the invited rows (isinvite) of the entity for the bill that name a purlist.
     */
    public static Map<String, Set<Long>> getSupplier_PurlistIdSet(String entityName, long billId, long supplierId,
                                                                  boolean isByPackage) {
        QFilter filter = new QFilter("billid", "=", billId);
        filter.and("supplier", "=", supplierId);
        filter.and("isinvite", "=", "1");
        Map<String, Set<Long>> purlistIds = new HashMap<>(4);
        for (DynamicObject row : QueryServiceHelper.query(entityName, "package,purlist", filter.toArray())) {
            String key = supplierId + "_" + (isByPackage ? row.getLong("package") : 0L);
            Set<Long> ids = purlistIds.computeIfAbsent(key, one -> new HashSet<>());
            if (row.getLong("purlist") != 0L) {
                ids.add(row.getLong("purlist"));
            }
        }
        return purlistIds;
    }
}
