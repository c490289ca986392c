/*
 * Runs the BOTP conversion only for a context that has succeeded so far, marks it failed when
 * conversion fails or yields no targets, and stores the target list under targetbill in the object
 * map.
 */
package kd.scm.src.common.pushproject;

import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsBOTPUtils;

/**
 * 下推BOTP项目
 *
 *
 */
public class SrcPushProjectBotp implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        if(!context.isSucced()){
            return;
        }
        PdsBOTPUtils.doConvertService(context);
        if (!context.isSucced() || context.getTargetObjs().size() == 0) {
            context.setSucced(false);
        }
        context.getObjsMap().put("targetbill", context.getTargetObjs());
    }

}
