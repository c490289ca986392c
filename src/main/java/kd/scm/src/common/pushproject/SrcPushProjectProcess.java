/*
 * Fills the projects created earlier with mapped field values, one target at a time. For each
 * target it takes the project and source bill stored under the target id and puts both source
 * objects into sourceMap. The project goes into targetMap. Keys are built from a pk, "_" and an
 * entity name or component key. The field-mapping helper copies from the sources into the project
 * head and then into each mapped template component, creating components when needed. After flow
 * defaults and the price-confirm supplier are applied, every object collected in targetMap is
 * saved.
 */
package kd.scm.src.common.pushproject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.ComponentUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.srcbotp.SrcBotpUtils;

public class SrcPushProjectProcess implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @SuppressWarnings("unchecked")
    @Override
    public void process(ExtPluginContext context) {
        // Returns when an earlier step failed or when SrcPushProjectCreate never stored the
        // "srcbillid" map.
        if (!context.isSucced() || null == context.getParamMap().get("srcbillid")) {
            return;
        }

        Map<Long, Set<Long>> srcBillIdMap = (Map<Long, Set<Long>>) context.getParamMap().get("srcbillid");
        for (DynamicObject targetObj : context.getTargetObjs()) {
            context.setTargetObj(targetObj);
            // Project and bill were stored under this target id by SrcPushProjectCreate; the
            // lookups depend on that id matching.
            context.setProjectObj((DynamicObject) context.getObjMap().get(targetObj.getLong("id")));
            context.setBillObj((DynamicObject) context.getObjMap2().get(targetObj.getLong("id")));
            long billId = SrmCommonUtil.getPkValue(context.getBillObj());
            long projectId = SrmCommonUtil.getPkValue(context.getProjectObj());
            long targetId = targetObj.getLong("id");
            Set<Long> srcBillIds = srcBillIdMap.get(targetId);
            // Same flow reference that SrcPushProjectUtils.getSourceFlowObj reads from the target.
            long flowId = context.getTargetObj().getLong("srctype.id");

            Map<String, DynamicObject> sourceMap = new HashMap<>(4);
            sourceMap.put(PdsCommonUtils.buildString(billId, "_", context.getBillObj().getDataEntityType().getName()),
                    context.getBillObj());
            sourceMap.put(PdsCommonUtils.buildString(targetId, "_", targetObj.getDataEntityType().getName()),
                    targetObj);
            Map<String, DynamicObject> targetMap = new HashMap<>(4);
            // The project head is registered under pk, "_" and its entity name;
            // setPriceConfirmSupplier builds the same key, so the project is saved once.
            targetMap.put(
                    PdsCommonUtils.buildString(projectId, "_", context.getProjectObj().getDataEntityType().getName()),
                    context.getProjectObj());

            PdsCommonUtils.copyDynamicObjectValueByFieldMap(context.getEntityId(), billId, sourceMap,
                    "src_project", projectId, targetMap);

            // Only components that are both in the project's template entries and mapped for the
            // pushing entity are processed.
            List<String> compKeys = TemplateUtil.getAllCompKeyListByTplEntry(context.getProjectObj());
            Set<String> compKeySet = PdsCommonUtils.getFieldMapperCompKeys(context.getEntityId(), compKeys);
            if (compKeySet.size() > 0) {
                for (String compkey : compKeySet) {
                    String targetKey = PdsCommonUtils.buildString(projectId, "_", compkey);
                    // Component keys combine the project id with the component key; a component
                    // already in targetMap is reused instead of fetched again.
                    DynamicObject compObj = targetMap.get(targetKey);
                    if (null == compObj) {
                        compObj = ComponentUtils.getOrCreateCompData("src_project", projectId, compkey);
                        targetMap.put(targetKey, compObj);
                    }
                    // Mapping runs once per linked source bill id into the same component. For
                    // example, with two linked bills the second bill's values are applied after
                    // the first.
                    for (long srcBillId : srcBillIds) {
                        PdsCommonUtils.copyDynamicObjectValueByFieldMap(context.getEntityId(), srcBillId, sourceMap,
                                compkey, projectId, targetMap);
                    }
                }
            }

            // Flow defaults are applied only after all field mapping into the project and
            // components is done.
            SrcBotpUtils.SetDefaultValueFromFlow(flowId, sourceMap, projectId, targetMap);
            setPriceConfirmSupplier(context, targetMap);
            // Each collected object is saved separately, head and components alike.
            for (Map.Entry<String, DynamicObject> entry : targetMap.entrySet()) {
                PdsCommonUtils.saveDynamicObjects(entry.getValue());
            }
        }
    }

    public void setPriceConfirmSupplier(ExtPluginContext context, Map<String, DynamicObject> targetMap) {
        // The project is re-registered only when the helper reports a change.
        boolean isChanged = SrcBotpUtils.setPriceConfirmSupplier(context.getBillObj(), context.getProjectObj());
        if (isChanged) {
            targetMap.put(PdsCommonUtils.buildString(SrmCommonUtil.getPkValue(context.getProjectObj()), "_",
                    context.getProjectObj().getDataEntityType().getName()), context.getProjectObj());
        }
    }
}
