/*
 * Adds pre-decision behaviour on top of the shared component-template service. Before certain
 * calculation, supplier and bid-opening operations, it saves the bill first and cancels the
 * operation if that save fails. It chooses which components are shown from the bill's open status,
 * tiered type and decision flag. For bills whose source class number is C011402, it forces
 * attached-component operations through and narrows purchase-list component queries to the
 * pre-decision and decision entities. isNeedFilterEntityKey decides which of the two filter forms
 * getCompQfilter builds.
 */
package kd.scm.src.common.comptpl;

import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.BizLog;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.comptpl.PdsCompTplContext;
import kd.scm.pds.common.comptpl.PdsCompTplServiceImpl;
import kd.scm.pds.common.enums.BidOpenStatusEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.util.SrcPurListUtil;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class SrcPreDecisionCompTplServiceImpl extends PdsCompTplServiceImpl {

    @Override
    public void beforeDoOperation(PdsCompTplContext context) {
        // The context is bound first, before the operation key is read and before doOperation is
        // called below.
        initParam(context);
        BeforeDoOperationEventArgs beforeDoOperation = context.getBeforeDoOperationEventArgs();
        String opKey = ((AbstractOperate) beforeDoOperation.getSource()).getOperateKey();
        // Every key listed here runs a save first and skips the superclass handling. If the save
        // fails, the requested operation is cancelled, so for example a calculate never runs
        // against unsaved edits. Any other key goes to the superclass.
        switch (opKey) {
            case "calculate":
            case "recalculate":
            case "ratiocalculate":
            case "addsupplier":
            case "batchdecision":
            case "allopen":
            case "tecopen":
            case "bizopen":
                boolean isSuccess = doOperation("save");
                if (!isSuccess) {
                    beforeDoOperation.setCancel(true);
                }
                break;
            default:
                super.beforeDoOperation(context);
        }
    }

    @Override
    public boolean isDoCompOperation(String operateKey, String entityKey, boolean isAttach) {
        // Starts from the superclass answer. Only attached components can change it.
        boolean isDoCompOperation = super.isDoCompOperation(operateKey, entityKey, isAttach);
        if (isAttach) {
            // The component's page id is cached under its entity key. When no live view is found
            // for that id, the superclass answer is returned unchanged.
            String pageId = getPageCache().get(entityKey);
            IFormView compView = SessionManager.getCurrent().getView(pageId);
            if (null != compView) {
                DynamicObject data = getModel().getDataEntity();
                DynamicObject sourceObj = data.getDynamicObject("sourceclass");
                // For source class C011402 the component operation is always performed. For other
                // source classes a save or submit first writes the component's entry data back
                // into this view, and the superclass answer is kept.
                if (null != sourceObj && Objects.equals("C011402", sourceObj.getString("number"))) {
                    isDoCompOperation = true;
                } else {
                    switch (operateKey) {
                        case "save":
                        case "submit":
                            SrcPurListUtil.writeBackSrcEntryData(compView, getView());
                            break;
                        default:
                    }
                }
            }
        }
        return isDoCompOperation;
    }

    @Override
    public boolean isShowComponent(String compKey) {
        // Read once here, the open status is shared by the tiered-price and quote cases below.
        String openStatus = getModel().getDataEntity().getString("openstatus");
        switch (compKey) {
            case "src_bidopen_tender":
            case "src_tenderinfo_summary":
            case "src_tender_quick":
            case "src_tenderinfo":
            case "src_biddiscard":
                return PdsCommonUtils.isShowTenderBeforeBidOpen(getModel().getDataEntity());
            case "src_decision_result":
                boolean isdecisionresult = getModel().getDataEntity().getBoolean("isdecisionresult");
                if(isdecisionresult) {
                    return true;
                }else {
                    return false;
                }
            // Shown only when tieredtype is "3" or "4" and the bill has been opened. For example,
            // a tieredtype of "2" hides the component whatever the open status.
            case "src_purlist_tieredprice":
                String tieredType = getModel().getDataEntity().getString("tieredtype");
                if (!"3".equals(tieredType) && !"4".equals(tieredType)) {
                    return false;
                }
                else if(BidOpenStatusEnums.NOOPEN.getValue().equals(openStatus) || BidOpenStatusEnums.NOOPEN.getValue().equals(openStatus)){
                    return false;
                } else {
                    return true;
                }
            // This case and the next one use the same test with opposite results, so exactly one
            // of the two opening components is shown.
            case "src_bidopen_open":
                return !PdsCommonUtils.isOpenBySupplier(getModel().getDataEntity());
            case "src_supplier_open":
                return PdsCommonUtils.isOpenBySupplier(getModel().getDataEntity());
            case "src_quotebillquery":
            case "src_quotebill_attach": {
                // Quote components stay hidden while the bill is not opened, only technically
                // opened, or in negotiation. Every other status shows them.
                if(BidOpenStatusEnums.NOOPEN.getValue().equals(openStatus)|| BidOpenStatusEnums.TECOPEN.getValue().equals(openStatus) || BidOpenStatusEnums.NEGOTIATE.getValue().equals(openStatus)){
                    return false;
                }else{
                    return true;
                }
            }
            case "src_purlist_item":
                return PdsCommonUtils.isShowPurlistItemBeforeOpen(getModel().getDataEntity());
            default:
                return super.isShowComponent(compKey);
        }
    }

    @Override
    public QFilter getCompQfilter(Object pkValue, String entityKey, String compKey) {
        QFilter filter = null;
        boolean isNeddFilterEntityKey = isNeedFilterEntityKey(entityKey, compKey);
        if (isNeddFilterEntityKey) {
            Set<String> entityKeys = PdsCommonUtils.buildSet(new String[]{"src_predecision", "src_decision"});
            filter = TemplateUtil.getComponentQfilter(String.valueOf(pkValue), entityKeys, compKey);
        } else {
            filter = TemplateUtil.getComponentQfilter(String.valueOf(pkValue), compKey);
        }
        return filter;
    }

    @Override
    public boolean isNeedFilterEntityKey(String entityKey, String compKey) {
        boolean isNeddFilterEntityKey = false;
        try {
            DynamicObject data = getModel().getDataEntity();
            DynamicObject sourceObj = data.getDynamicObject("sourceclass");
            if (null != sourceObj && Objects.equals("C011402", sourceObj.getString("number"))) {
                boolean isPurListComp = SrcPurListUtil.isPurlistComp(getView(), getModel(), compKey);
                if (isPurListComp) {
                    isNeddFilterEntityKey = true;
                }
            }
        } catch (Exception e) {
            BizLog.log(e.getMessage());
        }
        return isNeddFilterEntityKey;
    }


}
