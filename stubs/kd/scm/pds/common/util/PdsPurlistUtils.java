// Stand-in for the shared sourcing module's purchase-list helpers: only what this project's jobs call.
package kd.scm.pds.common.util;

import java.util.HashSet;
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
}
