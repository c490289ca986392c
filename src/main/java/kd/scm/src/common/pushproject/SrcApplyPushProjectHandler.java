/*
 * Runs the push of apply rows into projects: it first resets the context's conversion results,
 * then calls the shared push.
 */
package kd.scm.src.common.pushproject;

import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 寻源申请下推项目：runs the push on the verified rows of the context, whose BOTP parameters are set.
 */
public class SrcApplyPushProjectHandler implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        // A trial conversion of the verification may have left its targets in the context.
        new SrcPushProjectInit().process(context);
        // This must come after the reset, so the push does not reuse targets or maps left over
        // from an earlier conversion.
        SrcPushProjectUtils.pushProject(context);
    }
}
