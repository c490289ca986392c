// Stand-in for the shared sourcing module's supplier contacts: the linkman and phone of the
// supplier's row.
package kd.scm.pds.common.suplinkman;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class PdsLinkManFacade {

    public static Map<String, String> getSupplierLinkMan(DynamicObject supplier) {
        Map<String, String> linkMan = new HashMap<>(2);
        linkMan.put("linkman", supplier.getString("linkman"));
        linkMan.put("phone", supplier.getString("phone"));
        return linkMan;
    }
}
