/*
 * Applies the apply's defaults with src_demand as the entity, keeping any entity already set and
 * defaulting the entry to entryentity.
 */
package kd.scm.src.common.pushproject;

import kd.scm.pds.common.extplugin.ExtPluginContext;

/**
 * 寻源需求转项目默认值：the bill and its entry default to the demand's.
 */
public class SrcDemandPushSetDefaultValue extends SrcApplyPushSetDefaultValue {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        setDefaultValue(context, "src_demand");
    }
}
