/*
 * Extension-plugin step that creates a bid change component for the context's project, fills it in
 * and saves it. process calls initValueMap before creation and setCompValue after it, and both
 * public hooks can be overridden by subclasses.
 */
package kd.scm.src.common.change;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.util.SrcBidChangeUtil;

/**
* @description:创建招标变更单组件并设置项目及业务类型
*/
public class SrcCreateProjectEndComp implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {

        initValueMap(context);
        DynamicObject compObj = SrcBidChangeUtil.createBidChangeComp(context);
        setCompValue(context, compObj);
        PdsCommonUtils.saveDynamicObjects(compObj);
    }

    /**
     * 初始化值
     */
    public void initValueMap(ExtPluginContext context) {
    }

    /**
     * 设置变更单属性值
     *
     * @param context 上下文参数
     * @param compObj 变更单对象
     */
    public void setCompValue(ExtPluginContext context, DynamicObject compObj) {
        // Every change created here is tied to the context project and gets biztype "D" and
        // issource "1".
        compObj.set("project", context.getProjectId());
        compObj.set("biztype", "D");
        compObj.set("issource", "1");
    }
}
