/*
 * Resets a push context before each conversion; the demand verify calls it before its trial
 * conversion, and the push handler calls it before the real push.
 */
package kd.scm.src.common.pushproject;

import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 下推项目初始化：clears what an earlier conversion left in the context (result, message, targets and
 * the maps keyed by target id), so that the next conversion starts from the handle ids alone.
 */
public class SrcPushProjectInit implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        context.setSucced(true);
        context.setMessage((String) null);
        context.setTargetObj(null);
        // The target list and the maps are cleared in place rather than replaced, so they must
        // already exist; handle ids, source bill and other parameters survive the reset.
        context.getTargetObjs().clear();
        context.getObjMap().clear();
        context.getObjMap2().clear();
        context.getObjsMap().clear();
        // Only srcbillid is removed from the parameters, so targetbill and the other entries stay.
        context.getParamMap().remove("srcbillid");
    }
}
