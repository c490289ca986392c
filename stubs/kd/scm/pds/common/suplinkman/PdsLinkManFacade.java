// Stand-in for the shared sourcing module's supplier contacts: the contact fields of the supplier
// row (bd_supplier linkman, phone, duty, email, address).
package kd.scm.pds.common.suplinkman;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class PdsLinkManFacade {

    public static Map<String, String> getSupplierLinkMan(DynamicObject supplier) {
        Map<String, String> contact = new HashMap<>(8);
        for (String field : new String[] {"linkman", "phone", "duty", "email", "address"}) {
            if (supplier.containsProperty(field)) {
                contact.put(field, supplier.getString(field));
            }
        }
        return contact;
    }
}
