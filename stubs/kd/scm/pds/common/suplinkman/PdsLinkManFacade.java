// Stand-in for the shared sourcing module's supplier contacts: the linkman, phone and email of the
// supplier's row (bd_supplier).
package kd.scm.pds.common.suplinkman;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PdsLinkManFacade {

    public static Map<String, String> getSupplierLinkMan(DynamicObject supplier) {
        Map<String, String> linkMan = new HashMap<>(2);
        linkMan.put("linkman", supplier.getString("linkman"));
        linkMan.put("phone", supplier.getString("phone"));
        return linkMan;
    }

    /** The contacts of each supplier, by supplier id. */
    public static Map<Long, Map<String, String>> getSupplierLinkMans(Set<Long> supplierIds) {
        Map<Long, Map<String, String>> linkMans = new HashMap<>(supplierIds.size());
        for (DynamicObject supplier : QueryServiceHelper.query("bd_supplier", "id,linkman,phone,email",
                new QFilter("id", "in", supplierIds).toArray())) {
            Map<String, String> linkMan = new HashMap<>(4);
            linkMan.put("linkman", supplier.getString("linkman"));
            linkMan.put("phone", supplier.getString("phone"));
            linkMan.put("email", supplier.getString("email"));
            linkMans.put(supplier.getLong("id"), linkMan);
        }
        return linkMans;
    }
}
