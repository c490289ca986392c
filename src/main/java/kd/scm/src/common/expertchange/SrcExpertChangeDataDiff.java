/*
 * Records how an expert-change bill differs from the prior expert data. Header properties and
 * entry tables are compared between the context's project object (old) and bill object (new). Each
 * difference is written as one row in the bill's "entrychange" table with its type, field id,
 * display title and old and new values.
 */
package kd.scm.src.common.expertchange;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsMetadataUtil;

/**
 * 专家信息变更
 */
public class SrcExpertChangeDataDiff implements IExtPluginHandler {
    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        DynamicObject oldObj = context.getProjectObj();
        // Without the old object there is nothing to compare, so the existing change rows stay as
        // they are.
        if (null == oldObj) {
            return;
        }
        DynamicObject newObj = context.getBillObj();
        List<String> properties = SrcExpertChangeUtils.getObjectProperties(oldObj);
        // Property types come from the new bill's entity and feed both comparisons.
        Map<String, String> proTypeMap = PdsMetadataUtil.getProTypeMap(context.getBillObj().getDataEntityType().getName(), true);
        List<Map<String, Object>> changeList = SrcExpertChangeUtils.compareObjectDataDiff(context, oldObj, newObj, properties, proTypeMap);
        // Entry differences are appended after the header ones, so header rows come first in
        // entrychange.
        List<Map<String, Object>> entryChangeList = SrcExpertChangeUtils.compareEntryDataDiff(context, oldObj, newObj, Collections.emptyList(), proTypeMap);
        changeList.addAll(entryChangeList);
        // 差异填充
        DynamicObjectCollection rows = newObj.getDynamicObjectCollection("entrychange");
        // Existing rows are cleared first so that running the handler again does not pile up
        // duplicate differences.
        rows.removeAll(rows);
        for (Map<String, Object> changeMap : changeList) {
            // 单据体行数据
            DynamicObject row = rows.addNew();
            // When a difference has no changetype, "3" is stored.
            row.set("changetype", PdsCommonUtils.object2String(changeMap.get("changetype"), "3"));
            row.set("fieldid", changeMap.get("fieldid"));
            row.set("fieldname", getFieldName(context, changeMap));
            row.set("oldvalue", changeMap.get("oldvalue"));
            row.set("newvalue", changeMap.get("newvalue"));
        }
    }

    /**
     * 表单字段名称 + 分录内字段名
     *
     * @param context   上下文
     * @param changeMap 差异map
     * @return java.lang.String
     */
    public String getFieldName(ExtPluginContext context, Map<String, Object> changeMap) {
        String fieldName = PdsCommonUtils.object2String(changeMap.get("fieldname"), "");
        // A missing name is looked up from the form control only when a view is attached;
        // otherwise the title gets a blank field part.
        if (StringUtils.isBlank(fieldName) && null != context.getView()) {
            String fieldId = PdsCommonUtils.object2String(changeMap.get("fieldid"), "");
            String[] fieldIds = fieldId.split("\\|");
            // A fieldid such as "entry|field" resolves the control "field", and a plain id is used
            // as it is.
            if (fieldIds.length > 1) {
                fieldId = fieldIds[1];
            }
            Control control = context.getView().getControl(fieldId);
            fieldName = PdsMetadataUtil.getFieldDisplayName(control);
        }
        StringBuilder title = new StringBuilder();
        // Example: entityname "Edu", index 2 and fieldname "School" build "Edu-->第2行-->School"
        // with the default resource strings.
        if (null != changeMap.get("entityname")) {
            title.append(changeMap.get("entityname")).append("-->");
        }
        if (null != changeMap.get("index")) {
            title.append(ResManager.loadKDString("第", "SrcExpertChangeDataDiff_0", "scm-src-common", new Object[0])).append(changeMap.get("index"))
                    .append(ResManager.loadKDString("行-->", "SrcExpertChangeDataDiff_1", "scm-src-common", new Object[0]));
        }
        title.append(fieldName);
        return title.toString();
    }
}
