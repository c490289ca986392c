/*
 * When a negotiation opening is unaudited, this finds every quote bill of the context's project
 * and turn. It removes their cost adjustment details, deletes the bills through the platform
 * delete operation, and then refreshes the adjustment state of that turn's purchase-list rows. One
 * project-and-turn filter, built at the start, drives both the quote-bill lookup and the final
 * purchase-list query.
 */
package kd.scm.src.common.negopen.audithandle;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsCostDetailUtils;
import kd.scm.src.common.negopen.ISrcNegUnAuditHandler;
import kd.scm.src.common.negopen.SrcNegOpenContext;

/**
 * 议标开标单反审核时，删除报价
 */
public class SrcQuoteBillDeleteHandler implements ISrcNegUnAuditHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcNegOpenContext context) {
        deleteQuoteBill(context);
    }
    
    /**
     * 
     * @param context 议标开标上下文
     */
    protected void deleteQuoteBill(SrcNegOpenContext context) {
        // 查询当前项目轮次的报价单
        QFilter qFilter = new QFilter("project", "=", context.getProjectId());
        qFilter.and("turns", "=", context.getTurns());
        DynamicObjectCollection quoBillCols = QueryServiceHelper.query("tnd_quotebill", "id", new QFilter[]{qFilter});
		List<Long> quoBillIdList = DynamicObjectUtil.col2ListId(quoBillCols, "id");
		// 删除报价单，删除成本调差明细数据
		List<Long> projectIdList = PdsCommonUtils.buildList(new Long[]{context.getProjectId()});
		// Cost details are removed first, keyed by the project and the collected bill ids, so they
		// are gone even when the delete below fails.
		PdsCostDetailUtils.deleteCostByBillIds(projectIdList, quoBillIdList);
        OperateOption option = OperateOption.create();
        // Both flags are passed to the delete operation as the string "true".
        option.setVariableValue("ignoreValidation", String.valueOf(true));
        option.setVariableValue("ishasright", String.valueOf(true));
        OperationResult result = OperationServiceHelper
										.executeOperate("delete", "tnd_quotebill", (Object[]) quoBillIdList.toArray(new Long[0]), option);
        // A failed delete is only logged: nothing is thrown, and the cost refresh below still
        // runs.
        if (!result.isSuccess()) {
            BizLog.log(ResManager.loadKDString("议价单反审核删除报价单失败。", "SrcQuoteBillDeleteHandler_0", "scm-src-common", new Object[0]));
        }

        //更新报价明细的调差状态,更新单据中供应商的调差状态
        DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7", "id", qFilter.toArray());
        PdsCostDetailUtils.handleCostDetail("src_costdetail", rows, false);
    }
}
