/*
 * Copies project head data onto the target project, or fills in defaults from the target's flow
 * configuration when the two projects use different flows. The source project comes from the
 * context, or failing that from the bill's project field, and the two projects are compared by
 * srctype id. With the same flow, the head fields and template entry are copied and the target is
 * saved. Otherwise, flow-configuration values are mapped onto the project and onto each related
 * entity listed in the context's entity keys, and the results are saved. The parent view is
 * refreshed last when a view exists.
 */
package kd.scm.src.common.copycompdata.comm;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 复制项目头数据
 *
 */
public class SrcCopyProjectHeadData implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        // 复制采购项目头数据
        this.copyProjectHeadData(context);
    }

    /**
     * 复制采购项目头数据
     */
    protected void copyProjectHeadData(ExtPluginContext context) {
        // 获取项目
        DynamicObject preProjectObj = null != context.getSourceObj() ? context.getSourceObj()
                : context.getBillObj().getDynamicObject("project");
        // The fallback project is used only for this comparison; the head copy reads the context's
        // source object directly.
        long sourceFlowId = preProjectObj.getLong("srctype.id");
        long targetFlowId = context.getProjectObj().getLong("srctype.id");
        // For example, flow ids 100 and 100 lead to the head copy, while 100 and 200 load defaults
        // from flow 200.
        if (sourceFlowId == targetFlowId) {
            // 复制头数据
            this.copyProjectHeadValue(context);
        } else {
            // 从流程取出默认值，赋值。
            // 流程不同时需要设置不同的默认值
            this.setDefaultValueFromFlow(context);
        }
        // Without a view, as in a call made outside a page, no refresh happens.
        if (null != context.getView()) {
            // 刷新父页面
            PdsCommonUtils.refreshParentView(context.getView());
        }
    }

    public void copyProjectHeadValue(ExtPluginContext context) {
        // The field mapper is queried with the target entity as both source and target. When its
        // "head" list is present, that list is copied with no exclusions.
        Map<String, List<String>> fieldsMap = PdsCommonUtils.getPropertiesMapFromFieldMapper(null,
                context.getTargetObj().getDataEntityType().getName(),
                context.getTargetObj().getDataEntityType().getName(), "1");
        List<String> properties = fieldsMap.get("head");
        Set<String> excludedFields = new HashSet<>();
        if (null == properties || properties.size() == 0) {
            properties = DynamicObjectUtil.getDynamicAllProperties(context.getTargetObj());
            // 排除字段未初始化时先获取排除字段
            if (null == context.getExcludedFields()) {
                // When the context has no exclusions yet, the exclusion plugin is run by name to
                // fill them before they are read.
                ExtPluginFactory.executeExtplugin("SrcCopyCompGetExcludedFields", context, false);
            }
            excludedFields = context.getExcludedFields();
        }
        if (StringUtils.isNotBlank(context.getTargetObj().getString("bidname"))) {
            // A bid name already set on the target is kept by excluding it from the copy.
            excludedFields.add("bidname");
        }
        // 复制字段
        PdsCommonUtils.copyDynamicObjectValue(context.getSourceObj(), context.getTargetObj(), properties,
                excludedFields, -1);
        // 复制字段
        PdsCommonUtils.copyDynamicObjectEntryValue(null, context.getSourceObj(), "tplentry",
                context.getTargetObj(), "tplentry", excludedFields, true, false);
        // The target is saved only after both the head fields and the template entry have been
        // copied.
        PdsCommonUtils.saveDynamicObjects(context.getTargetObj());
    }

    /**
     * 不同流程，设置默认值
     * 
     * @param context
     */
    public void setDefaultValueFromFlow(ExtPluginContext context) {
        long targetFlowId = context.getProjectObj().getLong("srctype.id");
        long projectId = PdsCommonUtils.getPkValue(context.getProjectObj());
        // 复制流程到项目
        Map<String, DynamicObject> sourceMap = new HashMap<>(4);
        Map<String, DynamicObject> targetMap = new HashMap<>(4);
        // The same source and target maps are passed to every call, and every object left in
        // targetMap is saved at the end. The project itself is always mapped; the four related
        // entities are mapped only when listed in the context's entity keys.
        PdsCommonUtils.copyDynamicObjectValueByFieldMap("pds_flowconfig", targetFlowId, sourceMap,
                "src_project", projectId, targetMap);
        if (context.getEntitykeys().contains("src_project_base")) {
            PdsCommonUtils.copyDynamicObjectValueByFieldMap("pds_flowconfig", targetFlowId, sourceMap,
                    "src_project_base", projectId, targetMap);
        }
        if (context.getEntitykeys().contains("src_project_rule")) {
            PdsCommonUtils.copyDynamicObjectValueByFieldMap("pds_flowconfig", targetFlowId, sourceMap,
                    "src_project_rule", projectId, targetMap);
        }
        if (context.getEntitykeys().contains("src_vie_rule")) {
            PdsCommonUtils.copyDynamicObjectValueByFieldMap("pds_flowconfig", targetFlowId, sourceMap,
                    "src_vie_rule", projectId, targetMap);
        }
        if (context.getEntitykeys().contains("src_bidopen_config")) {
            PdsCommonUtils.copyDynamicObjectValueByFieldMap("pds_flowconfig", targetFlowId, sourceMap,
                    "src_bidopen_config", projectId, targetMap);
        }
        for (Map.Entry<String, DynamicObject> entry : targetMap.entrySet()) {
            // 保存复制结果
            PdsCommonUtils.saveDynamicObjects(entry.getValue());
        }
    }
}
