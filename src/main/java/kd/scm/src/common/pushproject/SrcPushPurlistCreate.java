/*
 * Builds the purchase-list component of a sourcing project. It finds an existing component for the
 * project and the default purchase-list template of the project's source type. When none exists it
 * creates one and copies the project's head fields into it. It then appends the "entryentity" rows
 * of every target in the context, saves the component and reloads it into the context for
 * SrcPushPurlistProcess.
 */
package kd.scm.src.common.pushproject;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.srcbotp.SrcBotpUtils;

public class SrcPushPurlistCreate implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        if (!context.isSucced()) {
            return;
        }

        // The exclusion set is empty, so every entry field is copied.
        Set<String> excludedFields = new HashSet<>();
        DynamicObject compObj = createPurlistComp(context);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        // Rows from all targets in the context are merged into this one component's entries.
        for (DynamicObject sub : context.getTargetObjs()) {
            rows.addAll(sub.getDynamicObjectCollection("entryentity"));
        }

        PdsCommonUtils.copyDynamicObjectEntryValue(rows, null, "entryentity", compObj, "entryentity", excludedFields,
                false, false, true);
        PdsCommonUtils.saveDynamicObjects(compObj);
        // Reloaded by pk and entity name, so the context holds the stored component.
        compObj = BusinessDataServiceHelper.loadSingle(SrmCommonUtil.getPkValue(compObj),
                compObj.getDataEntityType().getName());
        context.setCompObj(compObj);
    }

    public DynamicObject createPurlistComp(ExtPluginContext context) {
        DynamicObject sourceTypeObj = null;
        // "sourcetype" may hold a loaded object or only an id (SrcPushProjectCreate sets it by
        // id); in the id case only the "number" field is queried from "pds_extdata".
        if (context.getProjectObj().get("sourcetype") instanceof DynamicObject) {
            sourceTypeObj = context.getProjectObj().getDynamicObject("sourcetype");
        } else {
            sourceTypeObj = QueryServiceHelper.queryOne("pds_extdata", "number",
                    new QFilter[] {new QFilter("id", "=", context.getProjectObj().getLong("sourcetype"))});
        }
        // 采购清单模板
        String purlistTpl = SrcBotpUtils.getDefaultPurlistTplNumber(sourceTypeObj);
        // 采购清单
        DynamicObject compObj = TemplateUtil.getCompData(context.getProjectObj(), purlistTpl);
        // A component that already exists is reused as is; only a new one gets head fields copied
        // and its parent and entity keys set.
        if (null == compObj) {
            compObj = BusinessDataServiceHelper.newDynamicObject(purlistTpl);
            List<String> properties = DynamicObjectUtil.getDynamicAllProperties(compObj);
            PdsCommonUtils.copyDynamicObjectValue(context.getProjectObj(), compObj, properties,
                    Collections.emptySet(), -1);
            compObj.set("parentid", context.getProjectObj().getPkValue());
            compObj.set("entitykey", purlistTpl);
            List<String> compKeys = TemplateUtil.getCompKeyList(context.getProjectObj());
            // "pentitykey" is "src_project" when the project's component list contains this
            // template key, otherwise "src_purbill".
            if (compKeys.contains(purlistTpl)) {
                compObj.set("pentitykey", "src_project");
            } else {
                compObj.set("pentitykey", "src_purbill");
            }
        }
        return compObj;
    }
}
