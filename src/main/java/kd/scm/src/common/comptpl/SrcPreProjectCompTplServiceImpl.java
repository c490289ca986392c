/*
 * Makes a submit on the project form save first, and cancels the submit when that save fails.
 * Every other operation gets only the superclass handling.
 */
package kd.scm.src.common.comptpl;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.scm.pds.common.comptpl.PdsCompTplContext;
import kd.scm.pds.common.comptpl.PdsCompTplServiceImpl;
import kd.sdk.annotation.SdkPublic;

/**
 * 项目模版服务实现
 *
 */
@SdkPublic
public class SrcPreProjectCompTplServiceImpl extends PdsCompTplServiceImpl {

    @Override
    public void beforeDoOperation(PdsCompTplContext context) {
        initParam(context);
        BeforeDoOperationEventArgs beforeDoOperation = context.getBeforeDoOperationEventArgs();
        String opKey = ((AbstractOperate) beforeDoOperation.getSource()).getOperateKey();
        switch (opKey) {
            case "submit":
                // The save runs inside the before-operation hook, so a failed save stops the
                // submit before it starts.
                boolean isSuccess = doOperation("save");
                if (!isSuccess) {
                    beforeDoOperation.setCancel(true);
                }
                break;
            default:
                super.beforeDoOperation(context);
        }
    }

}
