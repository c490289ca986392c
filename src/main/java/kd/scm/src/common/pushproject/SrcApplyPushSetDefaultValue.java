/*
 * Fills in the push context's entity and entry entity when they are empty, using the apply bill
 * and its entryentity.
 */
package kd.scm.src.common.pushproject;

import kd.bos.dataentity.utils.StringUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 寻源申请转项目默认值：a context started from the list knows only the selected entry rows, so the
 * bill and its entry default to the apply's.
 */
public class SrcApplyPushSetDefaultValue implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        setDefaultValue(context, "src_apply");
    }

    protected void setDefaultValue(ExtPluginContext context, String entityId) {
        // Only an empty value is filled, so an entity the caller has already set is kept.
        if (StringUtils.isEmpty(context.getEntityId())) {
            context.setEntityId(entityId);
        }
        // The entry defaults to entryentity whatever the bill, because subclasses only change the
        // entity id passed in.
        if (StringUtils.isEmpty(context.getEntryEntityId())) {
            context.setEntryEntityId("entryentity");
        }
    }
}
