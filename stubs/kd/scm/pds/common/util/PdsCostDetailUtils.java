// Stand-in for the shared sourcing module's cost details. The cost detail of a purchase-list row
// is a row of src_costdetail (or tnd_costdetail for a quote bill's row) whose id is the row's id;
// it holds project, billid (the quote bill) and adjuststatus ("1" while a later quote uses it).
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PdsCostDetailUtils {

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
}
