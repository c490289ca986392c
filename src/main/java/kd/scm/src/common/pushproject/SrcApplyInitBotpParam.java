/*
 * Sets the conversion parameters for pushing apply detail rows into projects: the source bill is
 * src_detail and the target bill is src_project.
 */
package kd.scm.src.common.pushproject;

import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 寻源申请下推项目BOTP参数：the rows of the apply details (src_detail) are pushed into projects.
 */
public class SrcApplyInitBotpParam implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        initBotpParam(context, "src_detail");
    }

    /**
     * Subclasses supply their own source bill, while the target is written as src_project for
     * every caller of this method.
     */
    @SuppressWarnings("unchecked")
    protected void initBotpParam(ExtPluginContext context, String sourceBill) {
        context.setSourceBill(sourceBill);
        context.getParamMap().put("targetbill", "src_project");
    }
}
