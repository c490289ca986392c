// Stand-in for the shared sourcing module's component templates. A bill's component is a row of
// the entity named by its component key, with parentid (the bill id), pentitykey (the bill's
// entity) and entitykey (the component key).
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TemplateUtil {

    /** The component of the bill of that entity, or null. */
    public static DynamicObject getComponentData(Object billId, String pentityKey, String compKey) {
        QFilter filter = new QFilter("parentid", "=", PdsCommonUtils.object2Long(billId));
        filter.and("pentitykey", "=", pentityKey);
        filter.and("entitykey", "=", compKey);
        return BusinessDataServiceHelper.loadSingle(compKey, "", filter.toArray());
    }

    /** The component keys of the bill's template entry (tplentry.tmp_bizobject), each once, in order. */
    public static List<String> getCompKeyListByTplEntry(DynamicObject billObj) {
        List<String> compKeys = new ArrayList<>();
        for (DynamicObject row : billObj.getDynamicObjectCollection("tplentry")) {
            String compKey = row.getString("tmp_bizobject");
            if (!compKey.isEmpty() && !compKeys.contains(compKey)) {
                compKeys.add(compKey);
            }
        }
        return compKeys;
    }
}
