/*
 * Runs the synthesis-calculation pre-check as a validator. It copies the operation key and bill
 * into an extension-plugin context and lets SrcCalcHelper.synthCalcVerify fill a fresh global
 * context. If that context's allow flag comes back as 0, the validation fails with the collected
 * message.
 */
package kd.scm.src.common.calc.verify;

import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.calc.SrcCalcHelper;
import kd.scm.src.common.calc.SrcGlobalCalcContext;

public class SrcSynthCalcBeforeValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        SrcGlobalCalcContext globalContext = new SrcGlobalCalcContext();
        // 构造扩展插件需要的上下文
        ExtPluginContext epContext = new ExtPluginContext();
        epContext.setOperationKey(context.getOperation());
        epContext.setBillObj(context.getBillObj());

        SrcCalcHelper.synthCalcVerify(SrmCommonUtil.getPkValue(context.getBillObj()), globalContext, epContext);
        // Only the value 0 fails the validation; any other flag value leaves the validator data
        // untouched.
        if (globalContext.getIsAllowSynthCalc() == 0) {
            context.setSucced(false);
            context.setMessage(globalContext.getMessage().toString());
        }

    }
}
