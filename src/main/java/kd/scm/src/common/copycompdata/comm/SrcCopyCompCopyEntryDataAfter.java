/*
 * Finishes one copied entry row by resetting its status fields and rewriting references to other
 * copied rows. Each step runs only when the copied field list on the context contains that field.
 * Reference fields such as project, package and purlist are replaced with the target id that the
 * source-to-target id map, filled by the entry copier, holds for the field's current value. The
 * referenced rows must therefore have been copied earlier.
 */
package kd.scm.src.common.copycompdata.comm;

import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 复制竞争表体数据之后的处理
 *
 */
public class SrcCopyCompCopyEntryDataAfter implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        // 复制后进行特殊数据的处理
        this.processSpecialData(context);
    }

    /**
     * 单据行复制完成，复制特殊字段后的处理
     * 
     * @param context
     */
    protected void processSpecialData(ExtPluginContext context) {
        // 设置为保存
        if(context.getRowProperties().contains("entrystatus")){
            // Copied rows start again in saved status, whatever the source row's status was.
            context.getTargetRow().set("entrystatus", BillStatusEnum.SAVE.getVal());
        }
        // 成本测算标识置为0
        if(context.getRowProperties().contains("costdetail")){
            // The cost-estimate flag starts at "0" on the copy.
            context.getTargetRow().set("costdetail", "0");
        }
        // 处理项目字段
        if(context.getRowProperties().contains("project")){
            // When the map holds no entry for the value, the id is set to null.
            context.getTargetRow().set("project_id", context.getSourceId_targetIdMap().get(context.getTargetRow().get("project")));
        }
        // 处理itemproject字段
        if(context.getRowProperties().contains("itemproject")){
            context.getTargetRow().set("itemproject_id", context.getSourceId_targetIdMap().get(context.getTargetRow().get("itemproject")));
        }
        // 处理tieredproject字段
        if(context.getRowProperties().contains("tieredproject")){
            context.getTargetRow().set("tieredproject_id", context.getSourceId_targetIdMap().get(context.getTargetRow().get("tieredproject")));
        }
        // 处理标包字段
        if(context.getRowProperties().contains("package")){
            context.getTargetRow().set("package_id", context.getSourceId_targetIdMap().get(context.getTargetRow().get("package")));
        }
        // 处理报名标包字段
        if(context.getRowProperties().contains("enrollpackage")){
            context.getTargetRow().set("enrollpackage_id", context.getSourceId_targetIdMap().get(context.getTargetRow().get("enrollpackage")));
        }
        // 处理purlist字段
        if(context.getRowProperties().contains("purlist")){
            context.getTargetRow().set("purlist_id", context.getSourceId_targetIdMap().get(context.getTargetRow().get("purlist")));
        }
        if (context.getRowProperties().contains("reqsource")) {
            String isSource = PdsCommonUtils.object2String(context.getParamMap().get("issource"), "");
            // Only issource "2" or "3" keeps the copied request source; any other value, including
            // a missing parameter read as "", sets it to "4".
            if (!"2".equals(isSource) && !"3".equals(isSource)) {
                // issource不为2和3时
                context.getTargetRow().set("reqsource", "4");
            }
        }
    }
}
