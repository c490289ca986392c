/*
 * Rebuilds the contract entries for the project chosen on the current view. The project's id is
 * used to load the src_decision record with that same id. Generation stops with a tip if that
 * record is not audited, or with a message if SrcContractUtils reports contracts already pushed;
 * otherwise the context is filled and the entries are deleted and then recreated.
 */
package kd.scm.src.common.extplugin.dataupgrade;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.src.common.contract.SrcContractUtils;

/**
 * <pre>
 * 根据当前寻源项目重新生成签约单。
 * 定标单未审核或合同已下推时给出提示，不重新生成；否则先删除再重新生成签约单。
 * </pre>
 */
public class SrcDataUpgradeCreateContract implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        // 获取寻源项目
        DynamicObject projectObj =
            context.getView().getModel().getDataEntity().getDynamicObject("project");
        if (null == projectObj) {
            context.getView().showTipNotification(ResManager
                .loadKDString("寻源项目不能为空，请选择寻源项目。", "SrcDataUpgradeCreateContract_0", "scm-src-common"));
            return;
        }

        // 获取定标单
        long projectId = SrmCommonUtil.getPkValue(projectObj);
        // The loaded src_decision object replaces projectObj, so the status check and every step
        // after it work on the decision record, not on the project picked on the form.
        projectObj = BusinessDataServiceHelper.loadSingle(projectId,
            "src_decision");
        if (!BillStatusEnum.AUDIT.getVal().equals(projectObj.getString("billstatus"))) {
            context.getView().showTipNotification(ResManager
                .loadKDString("定标单未审核，不允许生成签约单。", "SrcDataUpgradeCreateContract_1", "scm-src-common"));
            return;
        }

        String message = SrcContractUtils.contractHasPush(projectObj);
        if (null != message) {
            context.getView().showMessage(message);
            return;
        }

        // These setters prepare the context that the two SrcContractUtils calls read: project and
        // bill are both set to the decision record, and the operation key is set to audit.
        context.setProjectObj(projectObj);
        context.setBillObj(projectObj);
        context.setProjectId(projectId);
        context.setOperationKey("audit");

        // 先删除已生成的签约明细
        SrcContractUtils.deleteContractEntry(context);
        // 重新生成签约明细
        SrcContractUtils.createContractEntry(context);

        context.getView().showSuccessNotification(ResManager
            .loadKDString("重新生成签约单成功。", "SrcDataUpgradeCreateContract_2", "scm-src-common"));
    }

}
