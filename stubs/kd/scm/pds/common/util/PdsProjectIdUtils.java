// Stand-in for the shared sourcing module's related-bill ids: the applies, demands and projects
// that the context's bill (src_project, src_apply or src_demand) stands for or came from.
package kd.scm.pds.common.util;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;

public class PdsProjectIdUtils {

    public static void getAllRelatedBillIds(ExtPluginContext context, Set<Long> applyIds, Set<Long> demandIds,
                                            Set<String> demandNos, Set<Long> projectIds) {
        DynamicObject billObj = context.getBillObj();
        long billId = PdsCommonUtils.object2Long(billObj);
        switch (billObj.getDataEntityType().getName()) {
            case "src_apply":
                applyIds.add(billId);
                addProjects(new QFilter("srcapply", "=", billId), applyIds, demandIds, projectIds);
                break;
            case "src_demand":
                demandIds.add(billId);
                demandNos.add(billObj.getString("billno"));
                addProjects(new QFilter("source", "=", billId), applyIds, demandIds, projectIds);
                break;
            default:
                addProjects(new QFilter("id", "=", billId), applyIds, demandIds, projectIds);
                break;
        }
        applyIds.remove(0L);
        demandIds.remove(0L);
    }

    private static void addProjects(QFilter filter, Set<Long> applyIds, Set<Long> demandIds, Set<Long> projectIds) {
        for (DynamicObject project : QueryServiceHelper.query("src_project", "id,srcapply,source", filter.toArray())) {
            projectIds.add(project.getLong("id"));
            applyIds.add(project.getLong("srcapply"));
            demandIds.add(project.getLong("source"));
        }
    }
}
