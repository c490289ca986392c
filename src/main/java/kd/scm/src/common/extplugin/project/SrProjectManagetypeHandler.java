/*
 * Rebuilds the managetype combo on the sourcing project form from the bill's sourcing type and
 * business type. It starts with three options: 1 by project, 2 by section and 3 by item. Invite
 * tender (tendertype 2) or a business type in the NET_PUR group drops option 3. A business type in
 * the CONFIRM_PRICE group drops both 2 and 3. Whatever stays in the map replaces the control's
 * items.
 */
package kd.scm.src.common.extplugin.project;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.ComboEdit;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsMetadataUtil;

/**
 * 寻源项目管理方式按照业务类型动态过滤
 *
 */
public class SrProjectManagetypeHandler implements IExtPluginHandler {
    
    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        resetManagetype(context);
    }

    public void resetManagetype(ExtPluginContext context) {

        // 寻源类型：招标类型 tendertype [1：公开招标，2：邀请招标]
        DynamicObject srcType = context.getBillObj().getDynamicObject("srctype");
        // Without a sourcing type the combo keeps its current items.
        if (Objects.isNull(srcType)) {
            return;
        }
        String tenderType = srcType.getString("tendertype");
        Map<String, String> comboItemMap = new HashMap<>(2);
        // 项目
        comboItemMap.put("1", ResManager.loadKDString("按项目", "SrProjectManagetypeHandler_0", "scm-src-common", new Object[0]));
        // 标段
        comboItemMap.put("2", ResManager.loadKDString("按标段", "SrProjectManagetypeHandler_1", "scm-src-common", new Object[0]));

        // 标的
        comboItemMap.put("3", ResManager.loadKDString("按标的", "SrProjectManagetypeHandler_2", "scm-src-common", new Object[0]));
        
        // 邀请招标或线上采购时去掉按标的管理方式
        if ("2".equals(tenderType) || isExcludedSourceType(context)) {
            comboItemMap.remove("3");
        }

        String sourceTypeNumber = context.getBillObj().getString("sourcetype.number");

        // The removals add up across the checks. For example, a pricing business type under public
        // tender still ends with option 1 only.
        if (SourceTypeEnums.getValues(SourceTypeEnums.CONFIRM_PRICE.getValue()).contains(sourceTypeNumber)) {
            // 业务类型属于定价类时，仅保留按项目管理方式
            comboItemMap.remove("2");
            comboItemMap.remove("3");
        }
        ComboEdit manageComboEdit = (ComboEdit) context.getView().getControl("managetype");
        // The control's items are replaced whenever a sourcing type is present, so the combo only
        // ever offers what is left in the map.
        manageComboEdit.setComboItems(PdsMetadataUtil.buildPropComboItems(comboItemMap));

    }

    /**
     * Returns true when the bill's business type number is one of the values of the NET_PUR group.
     */
    public boolean isExcludedSourceType(ExtPluginContext context) {
        Set<String> sourceTypeSet = SourceTypeEnums.getValues(SourceTypeEnums.NET_PUR.getValue());
        String sourceType = context.getBillObj().getString("sourcetype.number");
        return sourceTypeSet.contains(sourceType);
    }
}
