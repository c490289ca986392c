/*
 * Adjusts the bid-assessment bill within the component-template framework. It keeps the
 * src_bidassess_doc component out of component operations and decides which components are shown.
 * The scorer detail is hidden for offline scoring, and the tender and bid-opening components
 * follow the bill's opening state. Other entities and keys use PdsCompTplServiceImpl's rules.
 */
package kd.scm.src.common.comptpl;

import java.util.Objects;

import kd.scm.pds.common.comptpl.PdsCompTplServiceImpl;
import kd.scm.pds.common.enums.ProjectScoreTypeEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * @Description 投标评估单据
 */
@SdkPublic
public class SrcBidAssesCompTplServiceImpl extends PdsCompTplServiceImpl {

    @Override
    public boolean isDoCompOperation(String operateKey, String entityKey, boolean isAttach) {
        // Returns false for this entity whatever the operation key or attach flag; every other
        // entity gets the base class decision.
        if ("src_bidassess_doc".equals(entityKey)) {
            // 该组件不执行组件相应操作
            return false;
        }
        return super.isDoCompOperation(operateKey, entityKey, isAttach);
    }

    @Override
    public boolean isShowComponent(String compKey) {
        switch (compKey) {
            // 标前 组件：投标邀请、填写服务报名资格性文件评分规则、投标、报名供应商名单、废标
            case "src_bidopen_tender":
            case "src_tenderinfo_summary":
            case "src_tender_quick":
            case "src_tenderinfo":
            case "src_biddiscard":
                return PdsCommonUtils.isShowTenderBeforeBidOpen(getModel().getDataEntity());
            case "src_scorerdetail":
                //线下评分 不显示
                String scoreType = getModel().getDataEntity().getString("projectf7.scoretype");
                if (Objects.equals(ProjectScoreTypeEnums.OFFLINE.getValue(),scoreType)) {
                    return false;
                }
                return true;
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
            default:
                return super.isShowComponent(compKey);
        }
    }

}
