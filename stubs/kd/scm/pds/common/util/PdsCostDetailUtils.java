// Stand-in for the shared sourcing module's cost-detail helpers. A project enables cost details
// with its iscostdetail flag; a cost-detail bill has the id of the purchase-list row it details.
package kd.scm.pds.common.util;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PdsCostDetailUtils {

    /** "1" when the project enables cost details, else "0". */
    public static String isEnableCostDetail(DynamicObject projectObj) {
        return projectObj != null && projectObj.getBoolean("iscostdetail") ? "1" : "0";
    }

    /** The project of the page or of the nearest page above it: the project itself, or the one its bill belongs to. */
    public static DynamicObject getProjectObjFromView(IFormView view) {
        for (IFormView page = view; page != null; page = page.getParentView()) {
            if ("src_project".equals(page.getEntityId())) {
                return page.getModel().getDataEntity();
            }
            long projectId = page.getModel().getDataEntity().getLong("project.id");
            if (projectId != 0L) {
                return BusinessDataServiceHelper.loadSingle(projectId, "src_project");
            }
        }
        return null;
    }

    /** The bills on which a purchase-list row may get its cost detail even when none was kept. */
    public static Set<String> allowSetCostDetailEntitys() {
        return PdsCommonUtils.buildSet("src_project", "src_negotiatebill");
    }
}
