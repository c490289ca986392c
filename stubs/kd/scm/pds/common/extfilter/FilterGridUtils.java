// Stand-in for the shared sourcing module's filter settings of an extension filter: the first
// registered row of the number gives its filter (filtercondition, a serialized filter), its
// description, orderby, filterfield, bizobject, the entity of its base data (basedata.number) and
// its id (billid). A setting that is not given is left out of the map.
package kd.scm.pds.common.extfilter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FilterGridUtils {

    public static Map<String, Object> getQFilter(String entityName, String number) {
        Map<String, Object> qfilterMap = new HashMap<>(8);
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityName, "",
                ExtFilterFactory.registeredFilter(number).toArray(), "order", 1);
        if (rows.length == 0) {
            return qfilterMap;
        }
        DynamicObject row = rows[0];
        qfilterMap.put("billid", row.getPkValue());
        qfilterMap.put("qfilter", QFilter.fromSerializedString(row.getString("filtercondition")));
        for (String key : new String[] {"description", "orderby", "filterfield", "bizobject"}) {
            putIfGiven(qfilterMap, key, row.getString(key));
        }
        putIfGiven(qfilterMap, "entitykey", row.getString("basedata.number"));
        return qfilterMap;
    }

    private static void putIfGiven(Map<String, Object> qfilterMap, String key, String value) {
        if (!value.trim().isEmpty()) {
            qfilterMap.put(key, value);
        }
    }
}
