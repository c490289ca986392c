/*
 * Keeps the project's decision bill in step with the per-supplier decision flags when a batch
 * decision change is audited or unaudited. handle builds two filters on the project's
 * src_purlistf7 rows in the opened status: one for decided rows and one for undecided rows. On
 * audit, it submits and audits the decision bill only when at least one decided row exists and no
 * undecided row remains. On any other operation, it unaudits the bill while an undecided row
 * exists. Both helpers load the decision bill using the project id as its key.
 */
package kd.scm.src.common.change;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * @description : 处理批量与单项定标结果
 */
public class SrcBatchDecisionHanleDecisionStatus implements IDataHandleService {

    private static final long serialVersionUID = 1L;

    @Override public HandleResult handle(HandleEvent handleEvent) {
        HandleResult result = new HandleResult();
        String message = ResManager.loadKDString("变更失败", "SrcBatchDecisionHanleDecisionStatus_0",
            "scm-src-common", new Object[] {});
        // The failure result is only a preset. Reaching the end of handle always overwrites it
        // with success, whichever branch ran and whether or not any bill operation happened.
        result.setSuccess(false);
        result.setMessage(message);
        DynamicObject bidChangeObj = handleEvent.getObj();
        long projectId = bidChangeObj.getLong("project.id");
        QFilter isDecisionFilter =
            new QFilter("project", "=", projectId).and("entrystatus", "=", ProjectStatusEnums.OPENED.getValue())
                .and("isdecision", "=", "1");
        QFilter noDecisionFilter =
            new QFilter("project", "=", projectId).and("entrystatus", "=", ProjectStatusEnums.OPENED.getValue())
                .and("isdecision", "=", "0");

        // Any opkey other than audit, including a missing one, takes the unaudit branch.
        if ("audit".equals(handleEvent.getParams().get("opkey"))) {
            // 审核：存在已定标且没有未定标的供应商时，才审核定标单
            if (QueryServiceHelper.exists("src_purlistf7", isDecisionFilter.toArray())
                && !QueryServiceHelper.exists("src_purlistf7", noDecisionFilter.toArray())) {
                //提交&审核定标单
                decisionAudit(projectId);
            }
        } else {
            //反审核：定标单已审核，且有未定标供应商
            if (QueryServiceHelper.exists("src_purlistf7", noDecisionFilter.toArray())) {
                decisionUnAudit(projectId);
            }
        }

        message = ResManager.loadKDString("变更成功", "SrcBatchDecisionHanleDecisionStatus_1",
            "scm-src-common", new Object[] {});
        result.setSuccess(true);
        result.setMessage(message);
        return result;
    }

    /**
     * 审核定标单
     *
     * @param projectId : 项目ID
     */
    private void decisionAudit(long projectId) {
        // 提交&审核定标单
        DynamicObject decisionObj = BusinessDataServiceHelper
            .loadSingle(projectId, "src_decision", "id,billstatus");
        // An already audited bill is left alone; otherwise it is submitted and then audited, in
        // that order.
        if (!decisionObj.getString("billstatus").equals(BillStatusEnum.AUDIT.getVal())) {
            PdsCommonUtils.doOperation(decisionObj, "submit");
            PdsCommonUtils.doOperation(decisionObj, "audit");
        }
    }

    /**
     * 反审核定标单
     *
     * @param projectId : 项目ID
     */
    private void decisionUnAudit(long projectId) {
        DynamicObject decisionObj = BusinessDataServiceHelper
            .loadSingle(projectId, "src_decision", "id,billstatus");
        // Only an audited bill is unaudited, so repeating the change on an unaudited bill does
        // nothing.
        if (decisionObj.getString("billstatus").equals(BillStatusEnum.AUDIT.getVal())) {
            PdsCommonUtils.doOperation(decisionObj, "unaudit");
        }
    }


}
