// Stand-in for the shared sourcing module's fee management: the payment terms of a project.
package kd.scm.pds.common.feemanage;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FeeManageUtils {

    /**
     * Gives the project's payment component (src_paymanage_cfg) one payment entry (src_paymententry:
     * project, the term's row id and its values) a term row that has none yet.
     */
    public static void createPaymentEntry(long projectId) {
        QFilter filter = new QFilter("parentid", "=", projectId);
        filter.and("entitykey", "=", "src_paymanage_cfg");
        DynamicObject config = BusinessDataServiceHelper.loadSingle("src_paymanage_cfg", "", filter.toArray());
        if (config == null) {
            return;
        }
        for (DynamicObject term : config.getDynamicObjectCollection("entryentity")) {
            QFilter entryFilter = new QFilter("project", "=", projectId);
            entryFilter.and("termid", "=", term.getLong("id"));
            if (BusinessDataServiceHelper.load("src_paymententry", "id", entryFilter.toArray()).length > 0) {
                continue;
            }
            DynamicObject entry = BusinessDataServiceHelper.newDynamicObject("src_paymententry");
            for (java.util.Map.Entry<String, Object> value : term.getValues().entrySet()) {
                if (!(value.getValue() instanceof DynamicObjectCollection) && !"id".equals(value.getKey())) {
                    entry.set(value.getKey(), value.getValue());
                }
            }
            entry.set("project", projectId);
            entry.set("termid", term.getLong("id"));
            SaveServiceHelper.save(new DynamicObject[] {entry});
        }
    }
}
