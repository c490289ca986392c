/*
 * Creates and saves one sourcing project ("src_project") for each target object in the plugin
 * context. For each target, fields come from the target itself and from the flow configuration
 * that its "srctype" points to. createProject gets a new id, loads the project, bulk-copies the
 * target's fields, and sets org, source type and class, template, source links and statuses. It
 * saves the project, reloads it to assign a bill number and amounts, then saves it again. Results
 * go into the context for the handlers that follow. The project and the first linked source bill
 * are stored in the object maps under the target id. The linked source bill ids are stored in the
 * param map under "srcbillid".
 */
package kd.scm.src.common.pushproject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.enums.PdsBizNodeEnums;
import kd.scm.pds.common.enums.ProcessStatusEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.OrgAndUserUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.srcbotp.SrcBotpUtils;
import kd.scm.src.common.util.SrcProjectUtil;

public class SrcPushProjectCreate implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        // Nothing is created when an earlier handler has already failed.
        if (!context.isSucced()) {
            return;
        }
        for (DynamicObject targetObj : context.getTargetObjs()) {
            // createProject works only on the context's current target, so the target must be set
            // before each call; the loop does not recheck the success flag between targets.
            context.setTargetObj(targetObj);
            createProject(context);
        }
    }

    @SuppressWarnings("unchecked")
    public void createProject(ExtPluginContext context) {
        DynamicObject sourceFlowObj = SrcPushProjectUtils.getSourceFlowObj(context.getTargetObj());
        // A returned id of 0 is treated below as failure: the context is marked failed and this
        // target gets no project.
        long projectId = SrcProjectUtil.createNewBillId("src_project", sourceFlowObj.getString("sourcetype.number"),
                sourceFlowObj.getLong("id"), false);
        if (projectId == 0) {
            context.setSucced(false);
            return;
        }
        DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(projectId, "src_project");
        if (null == projectObj) {
            context.setSucced(false);
            return;
        }

        // Field names listed under mapper code "SYS024" are removed from the copy list, so the
        // bulk copy leaves those project fields untouched.
        List<String> excludedFields = PdsCommonUtils.getPropertiesFromFieldMapper("SYS024", null, null);
        List<String> properties = DynamicObjectUtil.getDynamicAllProperties(projectObj);
        properties.removeAll(excludedFields);

        PdsCommonUtils.copyDynamicObjectValue(context.getTargetObj(), projectObj, properties,
                Collections.emptySet(), -1);

        projectObj.set("bidname", context.getTargetObj().getString("bidname"));
        
        // 未指定组织时取有权限的业务组织
        long orgId = context.getTargetObj().getLong("org.id");
        // An "org.id" of 0 means the target carries no organisation, so a business org the user
        // has permission on for "src_project" is used instead.
        if (orgId == 0) {
            orgId = OrgAndUserUtils.getHasPermBizOrgId("src_project",
                    "02");
        }
        projectObj.set("org", orgId);

        projectObj.set("sourcetype", sourceFlowObj.getLong("sourcetype.id"));
        projectObj.set("sourceclass", sourceFlowObj.getLong("sourceclass.id"));

        // The flow's manage type is only a fallback; a non-empty value copied from the target is
        // kept.
        if (StringUtils.isEmpty(projectObj.getString("managetype"))) {
            projectObj.set("managetype", sourceFlowObj.getString("managetype"));
        }

        SrcProjectUtil.setBizTypeDefaultValue(projectObj, context.getTargetObj().getDynamicObject("biztype"));

        // Only the first "entrynode" row of the flow supplies the template, so the flow must have
        // at least one such row.
        long templateId = sourceFlowObj.getDynamicObjectCollection("entrynode").get(0).getLong("template.id");
        projectObj.set("template", templateId);

        // The set must hold at least one id, because iterator().next() below throws on an empty
        // set. The set is unordered, so with several linked bills the one picked as "first" is not
        // fixed.
        Set<Long> srcBillIds = SrcPushProjectUtils.getSrcBillIdsByBotpLink(context);
        // SrcPushProjectProcess reads these ids from the param map by target id and does nothing
        // when the key is absent.
        ((Map<Long, Set<Long>>) context.getParamMap().computeIfAbsent("srcbillid", key -> new HashMap<>(8)))
                .put(context.getTargetObj().getLong("id"), srcBillIds);
        // Which link field is filled depends on the pushing entity: "src_apply" sets "srcapply",
        // while "src_demand" sets "source" and "scene"; other entities set neither.
        if ("src_apply".equals(context.getEntityId())) {
            projectObj.set("srcapply", srcBillIds.iterator().next());
        } else if ("src_demand".equals(context.getEntityId())) {
            projectObj.set("source", srcBillIds.iterator().next());
            projectObj.set("scene", context.getTargetObj().getLong("scene.id"));
        }

        projectObj.set("billstatus", BillStatusEnum.SAVE.getVal());
        projectObj.set("bizstatus", ProcessStatusEnums.PROCESSING.getValue());
        projectObj.set("currentnode", PdsBizNodeEnums.PROJECT.getId());
        // The node name is read through the "currentnode" reference set on the line above, so the
        // two lines must stay in this order.
        projectObj.set("currentnodename", projectObj.get("currentnode.name"));
        SrcProjectUtil.createEntryData(projectObj);

        PdsCommonUtils.saveDynamicObjects(projectObj);

        // Reloads the just-saved project so the bill number and amount steps work on the stored
        // record; their results need the second save below.
        projectObj = BusinessDataServiceHelper.loadSingle(projectId, "src_project");

        PdsCommonUtils.setBillNo("src_project", projectObj);
        SrcBotpUtils.setDemandAndSceneAmount(projectObj, null);
        PdsCommonUtils.saveDynamicObjects(projectObj);
        context.setProjectObj(projectObj);
        // SrcPushProjectProcess and SrcPushProjectUtils.doPushProject read the project and bill
        // back from these maps by target id.
        context.getObjMap().put(context.getTargetObj().getLong("id"), projectObj);
        DynamicObject billObj = BusinessDataServiceHelper.loadSingle(srcBillIds.iterator().next(),
                context.getEntityId());
        context.getObjMap2().put(context.getTargetObj().getLong("id"), billObj);
        // Appends this project's number to the message held in the context.
        SrcPushProjectUtils.setResultMessage(context);
    }
}
