/*
 * Submits and then audits the src_contract record that shares the context bill's key. process does
 * this only when the extension filter matches this class for the SrcDecisionContractHandlerAudit
 * flow. handleContractStatus reloads the contract and reports whichever operation failed back
 * through the context.
 */
package kd.scm.src.common.contract;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.util.PdsCommonUtils;

public class SrcDecisionContractAuditStatus implements ISrcDecisonToContractHandler {
    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        if (ExtFilterUtils.isMatchSourceTypeAndSourceFlow(context, this.getClass().getName(), "SrcDecisionContractHandlerAudit")) {
            handleContractStatus(context);
        }
    }

    /**
     * 更新合同状态为审批通过
     *
     * @param context 扩展插件上下文
     */
    protected void handleContractStatus(ExtPluginContext context) {
        DynamicObject billObj = BusinessDataServiceHelper.loadSingle(SrmCommonUtil.getPkValue(context.getBillObj()),
                "src_contract");
        // 提交
        OperationResult result = PdsCommonUtils.doOperation(billObj, "submit");
        // 审核
        if (null != result && result.isSuccess()) {
            result = PdsCommonUtils.doOperation(billObj, "audit");
        }
        // Reached with either the failed submit result or the audit result; a null result leaves
        // the context unchanged.
        if (null != result && !result.isSuccess()) {
            context.setSucced(false);
            context.setMessage(result.getAllErrorOrValidateInfo().toString());
        }
    }
}
