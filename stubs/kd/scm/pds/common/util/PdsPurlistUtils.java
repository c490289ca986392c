// Stand-in for the shared sourcing module's purchase-list helpers: only what this project's jobs call.
// The current turn of a negotiation bill is its project's purchase-list rows of its turns (online),
// or its own entryentity rows (offline by purchase list).
package kd.scm.pds.common.util;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;

public class PdsPurlistUtils {

    /** Runs the reference-price handlers registered under the number on the context's rows. */
    public static void executeReferPrice(String number, ExtPluginContext context, boolean single) {
        ExtPluginFactory.executeExtplugin(number, context, single);
    }

    /** The ids of the project's purchase-list rows (src_purlistf7) that are ended (entrystatus "E"). */
    public static Set<Long> getPurilstEndIds(long projectId) {
        QFilter filter = new QFilter("project", "=", projectId);
        filter.and("entrystatus", "=", "E");
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("src_purlistf7", "id", filter.toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** Adds the current turn's values of each key of the map (e.g. locamount) to it. */
    public static void calcNegCurrTurnsSumValue(Map<String, BigDecimal> valueMap, DynamicObject billObj,
                                                boolean isOnline) {
        List<DynamicObject> rows = billObj.getDynamicObjectCollection("entryentity");
        if (isOnline) {
            QFilter filter = new QFilter("project", "=", billObj.getLong("project.id"));
            filter.and("turns", "=", billObj.getString("turns"));
            filter.and("isdiscarded", "=", "0");
            rows = QueryServiceHelper.query("src_purlistf7", String.join(",", valueMap.keySet()), filter.toArray());
        }
        for (DynamicObject row : rows) {
            for (Map.Entry<String, BigDecimal> entry : valueMap.entrySet()) {
                entry.setValue(entry.getValue().add(row.getBigDecimal(entry.getKey())));
            }
        }
    }

    /** Sets each value of the map on the bill's field of that name. */
    public static void updateBillSumValue(Map<String, BigDecimal> valueMap, DynamicObject billObj) {
        for (Map.Entry<String, BigDecimal> entry : valueMap.entrySet()) {
            billObj.set(entry.getKey(), entry.getValue());
        }
    }

    /** Empties the decision values of a discarded supplier's row: rank, results, share and confirmed quantity. */
    public static void clearDiscardedValue(DynamicObject row) {
        row.set("rank", 0);
        row.set("sysresult", null);
        row.set("result", null);
        row.set("orderratio", null);
        row.set("cfmqty", null);
    }
}
