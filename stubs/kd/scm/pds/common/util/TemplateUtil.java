// Stand-in for the shared sourcing module's component templates. A bill's component is a row of
// the entity named by its component key, with parentid (the bill id), pentitykey (the bill's
// entity) and entitykey (the component key).
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class TemplateUtil {

    /** The component of the bill of that entity, or null. */
    public static DynamicObject getComponentData(Object billId, String pentityKey, String compKey) {
        QFilter filter = new QFilter("parentid", "=", PdsCommonUtils.object2Long(billId));
        filter.and("pentitykey", "=", pentityKey);
        filter.and("entitykey", "=", compKey);
        return BusinessDataServiceHelper.loadSingle(compKey, "", filter.toArray());
    }

    /** The bill's component of that key, of whatever bill entity. */
    public static DynamicObject getComponentData(String billId, String compKey) {
        QFilter filter = new QFilter("parentid", "=", PdsCommonUtils.object2Long(billId));
        filter.and("entitykey", "=", compKey);
        return BusinessDataServiceHelper.loadSingle(compKey, "", filter.toArray());
    }

    public static DynamicObject getCompData(DynamicObject billObj, String compKey) {
        return getComponentData(billObj.getPkValue(), billObj.getDataEntityType().getName(), compKey);
    }

    /** The component keys of the bill's templates: its tplentry rows' tmp_bizobject, each once. */
    public static List<String> getAllCompKeyListByTplEntry(DynamicObject billObj) {
        List<String> keys = new ArrayList<>();
        for (DynamicObject row : billObj.getDynamicObjectCollection("tplentry")) {
            String key = row.getString("tmp_bizobject");
            if (!key.isEmpty() && !keys.contains(key)) {
                keys.add(key);
            }
        }
        return keys;
    }

    public static List<String> getCompKeyList(DynamicObject billObj) {
        return getAllCompKeyListByTplEntry(billObj);
    }

    /** The purchase-list components: the entities of the pds_compreg rows marked ispurlist. */
    public static Set<String> getPurListCompKeySet() {
        Set<String> keys = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("pds_compreg", "bizobject.number",
                new QFilter("ispurlist", "=", Boolean.TRUE).toArray())) {
            keys.add(row.getString("bizobject.number"));
        }
        return keys;
    }
}
