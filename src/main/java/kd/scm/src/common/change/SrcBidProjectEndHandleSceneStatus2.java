/*
 * After a project-end change, detaches demand records and request detail rows from the ended
 * project. handle applies the same gate as the scene-status handler: the "src_projectend"
 * component must exist and issource must not be "2" or "3". It then clears demand links before
 * request-detail links and reports success without writing a log.
 */
package kd.scm.src.common.change;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;

/**
 * 
 *
 * @description 项目终止后，清空需求与项目、场景的关联关系
 */
public class SrcBidProjectEndHandleSceneStatus2 implements IDataHandleService {

    private static final long serialVersionUID = 1L;

    @Override
    public HandleResult handle(HandleEvent handleEvent) {
        HandleResult result = new HandleResult();

        DynamicObject bidChangeObj = handleEvent.getObj();
        DynamicObject endChgObj = TemplateUtil.getComponentData(bidChangeObj.getString("id"), "src_projectend");
        if (null == endChgObj) {
            return result;
        }
        String issource = PdsCommonUtils.object2String(endChgObj.getString("issource"), "1");
        // issource 为 2、3 时不清理关联关系
        if ("2".equals(issource) || "3".equals(issource)) {
            return result;
        }
        // The project id is read through the "project.id" path of the change bill.
        long projectId = bidChangeObj.getLong("project.id");
        updateDemandStatus(projectId);
        updateApplyStatus(projectId);
        String message = ResManager.loadKDString("变更成功", "SrcBidProjectEndHandleSceneStatus2_0", "scm-src-common", new Object[0]);
        result.setSuccess(true);
        result.setMessage(message);
        return result;
    }

    /**
     * @param projectId
     * @Description 更新需求单双f7 字段为空 清空项目与场景关联关系
     */
    public void updateDemandStatus(long projectId) {
        QFilter qfilter = new QFilter("project", "=", projectId);

        // Only project and scene are loaded; both are set to null below, so the record no longer
        // points at the project or its scene.
        DynamicObject[] rows = BusinessDataServiceHelper.load("src_demandf7two", "project,scene", qfilter.toArray());

        // With no matching records nothing is saved.
        if (rows.length == 0) {
            return;
        }

        for (DynamicObject row : rows) {
            row.set("project", null);
            row.set("scene", null);
        }

        PdsCommonUtils.saveDynamicObjects(rows);
    }

    /**
     * @param projectId
     * @Description 更新申请单明细的项目、来源单号为空并重置需求状态
     */
    public void updateApplyStatus(long projectId) {
        QFilter qfilter = new QFilter("project", "=", projectId);
        // Rows whose header has billid.isproject equal to "0" are excluded and keep their links.
        qfilter.and("billid.isproject", "!=", "0");
        DynamicObject[] rows = BusinessDataServiceHelper.load("src_detail", "demandstatus,demandqty,project,sourceno", qfilter.toArray());

        if (rows.length == 0) {
            return;
        }

        // Each row loses its project, source number and demand quantity and gets demandstatus "A";
        // a row with a project and source number set ends with both empty and status "A".
        for (DynamicObject row : rows) {
            row.set("project", null);
            row.set("sourceno", null);
            row.set("demandstatus", "A");
            row.set("demandqty", null);
        }

        // One save call covers every updated row.
        PdsCommonUtils.saveDynamicObjects(rows);

    }

}
