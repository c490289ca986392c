/*
 * Reverses approval of the src_contract record that shares the context bill's key by running its
 * unaudit operation. process does this only when the extension filter matches this class for the
 * SrcDecisionContractHandlerUnAudit flow and the bill's flow configuration contains the contract
 * node. handleContractStatus reloads the contract and copies any failure messages into the
 * context.
 */
package kd.scm.src.common.contract;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.PdsBizNodeEnums;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsFlowConfigUtils;

public class SrcDecisionContractUnAuditStatus implements ISrcDecisonToContractHandler {
    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        // Both checks must pass; a flow without the contract node leaves the contract untouched
        // even when the filter matches.
        if (ExtFilterUtils.isMatchSourceTypeAndSourceFlow(context, this.getClass().getName(), "SrcDecisionContractHandlerUnAudit")
                && PdsFlowConfigUtils.existsSpecificNode(context.getBillObj(), PdsBizNodeEnums.CONTRACT.getValue())) {
            handleContractStatus(context);
        }
    }

    /**
     * 更新合同状态为反审核状态
     *
     * @param context 扩展插件上下文
     */
    protected void handleContractStatus(ExtPluginContext context) {
        DynamicObject billObj = BusinessDataServiceHelper.loadSingle(SrmCommonUtil.getPkValue(context.getBillObj()),
                "src_contract");
        // 反审核
        OperationResult result = PdsCommonUtils.doOperation(billObj, "unaudit");
        // A failed unaudit marks the context unsuccessful and passes on all error and validation
        // messages; a null result leaves it unchanged.
        if (null != result && !result.isSuccess()) {
            context.setSucced(false);
            context.setMessage(result.getAllErrorOrValidateInfo().toString());
        }
    }
}
