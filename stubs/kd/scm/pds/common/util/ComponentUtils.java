// Stand-in for the shared sourcing module's component helpers (see TemplateUtil for how a
// component is stored).
package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ComponentUtils {

    /** The bill's component, or a new unsaved one for that bill. */
    public static DynamicObject getOrCreateCompData(String entityKey, Object billId, String compKey) {
        DynamicObject compObj = TemplateUtil.getComponentData(billId, entityKey, compKey);
        if (compObj == null) {
            compObj = BusinessDataServiceHelper.newDynamicObject(compKey);
            compObj.set("parentid", PdsCommonUtils.object2Long(billId));
            compObj.set("pentitykey", entityKey);
            compObj.set("entitykey", compKey);
        }
        return compObj;
    }
}
