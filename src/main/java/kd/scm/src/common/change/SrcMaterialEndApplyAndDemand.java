/*
 * Syncs source request rows with the result of a material-end change. getSourceEntryIds reads the
 * change bill's src_materialend entries that have no supplier. It maps each purchase-list source
 * entry id to the project written on that entry. updateApplyStatus then rewrites src_detail rows
 * and updateDemandStatus rewrites src_demandf7two rows. A positive project id moves a row to that
 * project. A zero id detaches the row and resets its demand fields.
 */
package kd.scm.src.common.change;

import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;

public class SrcMaterialEndApplyAndDemand implements IDataHandleService {
    private static final long serialVersionUID = 1L;

    /**
     * Returns a result with no success flag when the map is null or empty, so neither table is
     * touched. Success is set after both updates are saved.
     */
    @Override

    public HandleResult handle(HandleEvent handleEvent){

        HandleResult result = new HandleResult();
        DynamicObject bidChangeObj = handleEvent.getObj();
        Map<Long,Long> sourceEntryIds = getSourceEntryIds(bidChangeObj);//取出变更后项目与分录id
        if(null == sourceEntryIds || sourceEntryIds.size() == 0){
            return result;
        }
        updateApplyStatus(sourceEntryIds);
        updateDemandStatus(sourceEntryIds);
        String message = ResManager.loadKDString("变更成功", "SrcMaterialEndApplyAndDemand_0", "scm-src-common");
        result.setSuccess(true);
        result.setMessage(message);

        return result;
    }

    /**
     * 更新明细 需求状态、申请数量、项目
     * @param sourceEntryIds 变更后的项目，与分录id
     */
    private void updateApplyStatus(Map<Long,Long> sourceEntryIds) {

        // The map keys are matched against the src_detail row's own id.
        QFilter qfilter = new QFilter("id", "in",sourceEntryIds.keySet());
        DynamicObject[] rows = BusinessDataServiceHelper
                .load("src_detail", "demandstatus,demandqty,reqqty2,sourceno,project", qfilter.toArray());
        for(DynamicObject row : rows) {
            long projectId = sourceEntryIds.get(row.getLong("id"));
            // A positive id is the new project recorded on the change entry. Otherwise the row
            // goes back to its unsourced state: project and source number are cleared, demand
            // status becomes A, and both quantities become zero.
            if(projectId>0) {
                row.set("project",projectId);
            } else {
                row.set("project", 0);
                row.set("sourceno", null);
                row.set("demandstatus", "A");
                row.set("demandqty", 0);
                row.set("reqqty2", 0);
            }
        }
        PdsCommonUtils.saveDynamicObjects(rows);
    }

    /**
     * 更新需求状态、项目
     * @param sourceEntryIds 变更后的项目，与分录id
     */
    private void updateDemandStatus(Map<Long,Long> sourceEntryIds) {

        // srcentryid is compared as text, so the long keys are turned into strings. Each value is
        // parsed back with object2Long to look up the map.
        QFilter qfilter = new QFilter("srcentryid", "in",sourceEntryIds.keySet().stream().map(e -> String.valueOf(e)).collect(Collectors.toSet()));
        DynamicObject[] rows = BusinessDataServiceHelper
                .load("src_demandf7two", "srcbillid,srcentryid,entrystatus11,project", qfilter.toArray());
        for(DynamicObject row : rows) {
            long projectId = sourceEntryIds.get(PdsCommonUtils.object2Long(row.get("srcentryid")));
            // Rows that are not re-sourced lose their source bill and entry links and get
            // entrystatus11 D. The next query therefore no longer finds them by srcentryid.
            if(projectId>0) {
                row.set("project",projectId);
            }  else {
                row.set("project", 0);
                row.set("srcbillid", null);
                row.set("srcentryid", null);
                row.set("entrystatus11", "D");
            }
        }
        PdsCommonUtils.saveDynamicObjects(rows);

        // This second pass matches src_demandf7two rows by their own id. It changes only the
        // project and leaves the links and status as they are.
        qfilter = new QFilter("id", "in",sourceEntryIds.keySet());
        rows = BusinessDataServiceHelper
                .load("src_demandf7two", "srcbillid,srcentryid,entrystatus11,project", qfilter.toArray());
        for(DynamicObject row : rows) {
            long projectId = sourceEntryIds.get(row.getLong("id"));
            if(projectId>0) {
                row.set("project",projectId);
            } else {
                row.set("project", 0);
            }
        }
        PdsCommonUtils.saveDynamicObjects(rows);
    }

    /**
     * 取得标的流标单变更后结果
     * @param bidChangeObj 采购变更单
     * @return sourceEntryIds 变更后的项目，与分录id
     */
    private Map<Long,Long> getSourceEntryIds(DynamicObject bidChangeObj){

        // Returns null when the component or its entries are missing. handle treats null and empty
        // the same way.
        DynamicObject materialChgObj = TemplateUtil.getComponentData(bidChangeObj.getString("id"), "src_materialend");
        if(null == materialChgObj){
            return null;
        }
        DynamicObjectCollection rows = materialChgObj.getDynamicObjectCollection("entryentity");
        if(rows == null || rows.size() == 0) {
            return null;
        }
        // Only rows without a supplier are kept. They are grouped by source entry id, and when ids
        // repeat the first row's project wins. For example, rows (100, project 5) and (100,
        // project 7) give 100→5. A row whose project is empty maps to 0, which triggers the reset
        // branch.
        Map<Long,Long> sourceEntryIds = rows.stream()
                .filter(e -> e.getLong("supplier.id")==0)
                .collect(Collectors.groupingBy(e -> e.getLong("purlist.sourceentryid"),
                        Collectors.collectingAndThen(
                                Collectors.toList(),value -> value.get(0).getLong("project.id"))));
        return sourceEntryIds;

    }

}
