// Stand-in for the shared sourcing module's cost-detail helpers. A project enables cost details
// with its iscostdetail flag; a cost-detail bill has the id of the purchase-list row it details.
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;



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

    /** Deletes the cost details of the quote bills of the projects. */
    public static void deleteCostByBillIds(List<Long> projectIds, List<Long> billIds) {
        QFilter filter = new QFilter("project", "in", projectIds).and("billid", "in", billIds);
        DeleteServiceHelper.delete("tnd_costdetail", filter.toArray());
    }

    /** Sets the adjustment status of the rows' cost details of the entity. */
    public static void handleCostDetail(String entityName, DynamicObjectCollection rows, boolean isAdjust) {
        List<Object> ids = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            ids.add(row.getPkValue());
        }
        DynamicObject[] costDetails = BusinessDataServiceHelper.load(entityName, "adjuststatus",
                new QFilter("id", "in", ids).toArray());
        for (DynamicObject costDetail : costDetails) {
            costDetail.set("adjuststatus", isAdjust ? "1" : "0");
        }
        SaveServiceHelper.save(costDetails);
    }

    /** Gives each row that came from another row (srcentryid) a copy of that row's cost detail. */
    public static void copyCostData(String projectId, DynamicObjectCollection rows) {
        List<DynamicObject> copies = new ArrayList<>();
        for (DynamicObject row : rows) {
            DynamicObject source = BusinessDataServiceHelper.loadSingle(row.getLong("srcentryid"), "src_costdetail");
            if (source != null) {
                DynamicObject copy = (DynamicObject) OrmUtils.clone(source, false, false);
                copy.set("id", row.getPkValue());
                copy.set("project", PdsCommonUtils.object2Long(projectId));
                copies.add(copy);
            }
        }
        SaveServiceHelper.save(copies.toArray(new DynamicObject[0]));
    }

    /** The same for the entry rows of a component of the bill. */
    public static void copyPreCostModel(DynamicObject billObj, DynamicObject compObj) {
        copyCostData(billObj.getString("project.id"), compObj.getDynamicObjectCollection("entryentity"));
    }

    /** Remaps the parent entry ids of the copied component's rows (new ids first) to the copies. */
    public static void setParentEntryId(DynamicObject sourceCompObj, DynamicObject targetCompObj) {
        DynamicObjectCollection sourceRows = sourceCompObj.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection targetRows = targetCompObj.getDynamicObjectCollection("entryentity");
        Map<Long, Long> sourceId_targetIdMap = new HashMap<>(sourceRows.size());
        for (int i = 0; i < sourceRows.size() && i < targetRows.size(); i++) {
            PdsCommonUtils.setPrimaryKey(targetRows.get(i));
            sourceId_targetIdMap.put(sourceRows.get(i).getLong("id"), targetRows.get(i).getLong("id"));
        }
        for (DynamicObject row : targetRows) {
            Long parentId = sourceId_targetIdMap.get(row.getLong("parententryid"));
            if (parentId != null) {
                row.set("parententryid", parentId);
            }
        }
    }
}
