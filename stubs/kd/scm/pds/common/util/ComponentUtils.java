// Stand-in for the shared sourcing module's component helpers (see TemplateUtil for how a
// component is stored).
package kd.scm.pds.common.util;

import java.util.List;
import java.util.Set;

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

    /** The bill's component of that key, or a new unsaved one tied to the bill. */
    public static DynamicObject getOrCreateCompData(String pentityKey, long billId, String compKey) {
        DynamicObject compObj = TemplateUtil.getComponentData(billId, pentityKey, compKey);
        if (compObj == null) {
            compObj = BusinessDataServiceHelper.newDynamicObject(compKey);
            compObj.set("parentid", billId);
            compObj.set("pentitykey", pentityKey);
            compObj.set("entitykey", compKey);
        }
        return compObj;
    }

    public static List<String> getAllCompKeyListByTplEntry(DynamicObject billObj) {
        return TemplateUtil.getAllCompKeyListByTplEntry(billObj);
    }

    /** A new, unsaved component of that key for the bill. */
    public static DynamicObject createCompData(String pentityKey, long billId, String compKey) {
        DynamicObject compObj = BusinessDataServiceHelper.newDynamicObject(compKey);
        compObj.set("parentid", billId);
        compObj.set("pentitykey", pentityKey);
        compObj.set("entitykey", compKey);
        return compObj;
    }

    /** The stored component of that key of the bill under one of the parent entities, or null. */
    public static DynamicObject getCompDataFromDB(long billId, Set<String> pentityKeys, String compKey) {
        return BusinessDataServiceHelper.loadSingle(compKey, "",
                TemplateUtil.getComponentQfilter(billId, pentityKeys, compKey).toArray());
    }
}
