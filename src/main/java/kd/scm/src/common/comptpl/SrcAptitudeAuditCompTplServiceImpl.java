/*
 * Customises the supplier aptitude review bill within the shared component-template framework, and
 * each handler starts with initParam(context). Before aptopen, pushaptitude, repushaptitude,
 * recalculate or publish, it saves the bill and cancels the operation if that save fails. A change
 * of supplier type or aptitude type rebuilds the component list from the bill's template; for
 * aptitude type, the supplier reply column's visibility is set first. isShowComponent decides
 * visibility per component key. Operations and keys that are not listed go to
 * PdsCompTplServiceImpl.
 */
package kd.scm.src.common.comptpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.scm.pds.common.comptpl.PdsCompTplContext;
import kd.scm.pds.common.comptpl.PdsCompTplServiceImpl;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.util.SrcAptitudeUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * @Description 供应商资质审查（单据）组件模板服务
 */
@SdkPublic
public class SrcAptitudeAuditCompTplServiceImpl extends PdsCompTplServiceImpl {

    @Override
    public void beforeDoOperation(PdsCompTplContext context) {
        initParam(context);
        BeforeDoOperationEventArgs beforeDoOperation = context.getBeforeDoOperationEventArgs();
        String opKey = ((AbstractOperate)beforeDoOperation.getSource()).getOperateKey();
        // aptopen saves the data entity directly and then falls through to the save operation, as
        // the four keys below it do.
        switch (opKey) {
            case "aptopen":
                PdsCommonUtils.saveDynamicObjects(getModel().getDataEntity(true));
            case "pushaptitude":
            case "repushaptitude":
            case "recalculate":
                // 以下操作需要先保存
            case "publish":
                boolean isSuccess = doOperation("save");
                if (!isSuccess) {
                    // If the save fails the operation being started is cancelled.
                    beforeDoOperation.setCancel(true);
                }
                break;
            default:
                // Only operations not listed above reach the base class handling.
                super.beforeDoOperation(context);
        }
    }

    @Override
    public void propertyChanged(PdsCompTplContext context) {
        initParam(context);
        PropertyChangedArgs e = context.getPropertyChangeArgs();
        String key = e.getProperty().getName();
        switch (key) {
            case "suppliertype":
                // 重新加载组件
                loadComponents();
                break;
            case "aptitudetype":
                // 处理供应商资格审查反馈列的可见性
                SrcAptitudeUtils.showOrHideSupplierReply(getView(), getModel().getDataEntity());
                // The reply column is handled before the components are reloaded, and both follow
                // the new aptitude type.
                loadComponents();
                break;
            default:
                break;
        }
        // The base handler runs for every property after the switch, whatever the key.
        super.propertyChanged(context);
    }

    /**
     * 加载组件 
     */
    private void loadComponents() {
        Object template = getModel().getValue("template");
        if (template != null) {
            DynamicObject templateObj = (DynamicObject)template;
            super.clearComponents();
            loadComponents(templateObj);
        }
    }

    /**
     * 设置组件是否可见
     */
    @Override
    public boolean isShowComponent(String compKey) {
        switch (compKey) {
            case "src_enroll_supplier":
                // 招标类型为1时不显示“报名供应商名单”
                String tendertype = PdsCommonUtils.object2String(getModel().getDataEntity().get("tendertype"), "");
                return !"1".equals(tendertype);
            // 标前 组件：投标邀请、填写服务报名资格性文件评分规则、投标、报名供应商名单、废标
            case "src_bidopen_tender":
            case "src_tenderinfo_summary":
            case "src_tender_quick":
            case "src_tenderinfo":
            case "src_biddiscard":
                return PdsCommonUtils.isShowTenderBeforeBidOpen(getModel().getDataEntity());
            // 标前及标中：公开开标
            case "src_bidopen_open":
                // This case and src_supplier_open are exact opposites, so just one of them is
                // shown.
                return !PdsCommonUtils.isOpenBySupplier(getModel().getDataEntity());
            // 递交标书后：供应商开标
            case "src_supplier_open":
                return PdsCommonUtils.isOpenBySupplier(getModel().getDataEntity());
            case "src_purlist_item":
                // 标前-不可见，标中及以后- 可见
                return PdsCommonUtils.isShowPurlistItemBeforeOpen(getModel().getDataEntity());
            // 递交标书后的组件 供应商资质审查、评审意见
            case "src_aptitudedetail":
            case "src_aptituderesult":
            case "src_scoresuggestion":
                // 存在资质审查结果时才可见
                return SrcAptitudeUtils.isExistsAptitudeResult(getView());
            default:
                // Component keys not listed in this switch use the base class visibility rules.
                return super.isShowComponent(compKey);
        }
    }

}
