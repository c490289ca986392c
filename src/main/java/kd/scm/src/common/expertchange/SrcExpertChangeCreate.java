/*
 * Creates and saves a draft expert-change bill as a copy of an expert. Header properties and every
 * "entryap" entry table are copied from the expert. Fixed fields such as status, creator, expert
 * link and bill number are then set, and the saved bill replaces the context's bill object.
 */
package kd.scm.src.common.expertchange;

import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.ParamUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsMetadataUtil;

/**
 * 专家信息变更生成变更单
 */
public class SrcExpertChangeCreate implements IExtPluginHandler {
    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        createChangeBill(context);
    }

    /**
     * 生成变更单
     */
    public void createChangeBill(ExtPluginContext context) {
        // The context's bill id must be a numeric string naming an existing expert.
        DynamicObject expertObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(context.getBillId()), "src_expert");
        DynamicObject expertChgObj = BusinessDataServiceHelper.newDynamicObject("src_myexpertchg");
        // 主单
        List<String> properties = SrcExpertChangeUtils.getObjectProperties(expertObj);
        PdsCommonUtils.copyDynamicObjectValue(expertObj, expertChgObj, properties, Collections.emptySet(), -1);
        // Fixed values are set after the generic copy so they win over anything copied from the
        // expert.
        setSpecialValue(context, expertObj, expertChgObj);
        // 单据体
        List<String> entityKeyList = PdsMetadataUtil.getEntityKey_namesByControlType("src_myexpert", "entryap");
        for (String entityKey : entityKeyList) {
            String[] entitykeys = entityKey.split("\\|");
            PdsCommonUtils.copyDynamicObjectEntryValue(null, expertObj, entitykeys[0],
                    expertChgObj, entitykeys[0],
                    null, true, true);
        }
        // The change bill is saved before it is put into the context, so later handlers get a
        // persisted bill with an id.
        PdsCommonUtils.saveDynamicObjects(expertChgObj);
        context.setBillObj(expertChgObj);
    }

    public void setSpecialValue(ExtPluginContext context, DynamicObject expertObj, DynamicObject expertChgObj) {
        // 是否采购方审核
        String isPurAudit = PdsCommonUtils.object2String(ParamUtil.getParamObj("0DUM2+6E41IA",
                "src_myexpertchg"), "1");
        expertChgObj.set("isconfirm", isPurAudit);
        // 是否专家自助
        Object isSelfHelpParam = context.getParamMap().get("isselfhelp");
        // A missing flag counts as self-service. Otherwise only Boolean.TRUE yields true, so the
        // string "true" yields false.
        boolean isSelfHelp = isSelfHelpParam == null || Boolean.TRUE.equals(isSelfHelpParam);
        expertChgObj.set("isselfhelp", isSelfHelp);
        // 选择的专家
        expertChgObj.set("expert", expertObj.getPkValue());
        // 创建人
        expertChgObj.set("creator", RequestContext.get().getCurrUserId());
        // 创建时间
        expertChgObj.set("createtime", TimeServiceHelper.now());
        // 设置状态
        expertChgObj.set("status", BillStatusEnum.SAVE.getVal());
        // The bill number is assigned last, after status and the other fixed fields are set, using
        // the change bill's own entity name.
        PdsCommonUtils.setBillNo(expertChgObj.getDataEntityType().getName(), expertChgObj);
    }
}
