/*
 * Pushes selected sourcing application entries from a list to project bills in two steps.
 * pushProject runs SrcApplyPushProjectVerify on the selected entry ids; if any qualify, it stores
 * the ids as JSON in the page cache under "pushproject" and asks the user to confirm.
 * confirmCallBack reads those ids back, sets the conversion parameters, runs
 * SrcApplyPushProjectHandler, opens the created project or the project list, and refreshes. The
 * cache entry is the only state shared between the two steps, so the callback depends on
 * pushProject having stored it first.
 */
package kd.scm.src.common.pushproject;

import java.util.HashSet;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.ListSelectUtils;
import kd.scm.pds.common.util.OpenFormUtils;

/**
 * 寻源申请下推项目
 *
 *
 */
public class SrcApplyManualPushProject extends AbstractListPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        // Only the pushproject operation is handled; any other operation key does nothing here.
        switch (opKey) {
            case "pushproject": {
                pushProject();
                break;
            }
            default:
                break;
        }
    }

    /**
     * 校验过程中发现校验不通过的记录，提醒是否继续操作？
     */
    public void pushProject() {
        Set<Long> selectIds = ListSelectUtils.getListSelectEntryPrimaryKeys(this.getView());
        ExtPluginContext context = new ExtPluginContext();
        context.setView(this.getView());
        context.setHandleIds(selectIds);
        context.setHandleOk(false);
        BillList list = (BillList) this.getView().getControl("billlistap");
        // The selected ids are entry primary keys, so the entry entity key of the current
        // selection is passed along with them.
        context.setEntryEntityId(list.getCurrentSelectedRowInfo().getEntryEntityKey());
        IExtPluginHandler verify = new SrcApplyPushProjectVerify();
        verify.process(context);
        if (!context.isVerifyOk()) {
            this.getView().showMessage(ResManager.loadKDString("没有符合条件的记录", "SrcApplyManualPushProject_0", "scm-src-common", new Object[0]), context.getVerifyMessage(), MessageTypes.Default);
            // The cache entry is cleared so no ids from an earlier selection stay stored for the
            // confirmation step.
            getPageCache().put("pushproject", null);
            return;
        }
        // Verification has already replaced the handle ids with only the qualifying rows, so those
        // are cached, not the raw selection. For example, 5 selected rows with 3 qualifying store
        // 3 ids.
        getPageCache().put("pushproject", SerializationUtils.toJsonString(context.getHandleIds()));
        this.getView().showConfirm(context.getVerifyMessage(), MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener("pushproject"));
    }

    /**
     * 确认框选择事件处理
     *
     * @param evt
     */
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Cancel ends the push with nothing converted; any other result goes on to the callback
        // key check.
        if (MessageBoxResult.Cancel.getValue() == evt.getResult().getValue()) {
            return;
        }
        String key = evt.getCallBackId();
        switch (key) {
            case "pushproject": {
                Set<Long> selectIds = (Set) SerializationUtils.fromJsonString(getPageCache().get("pushproject"), HashSet.class);
                ExtPluginContext context = new ExtPluginContext();
                context.setHandleIds(selectIds);
                context.setView(this.getView());
                BillList list = (BillList) this.getView().getControl("billlistap");
                // The context is built anew here, so the entity name comes from the list and the
                // conversion parameters are set again before the handler runs.
                context.setEntityId(list.getEntityType().getName());
                SrcPushProjectUtils.applyInitBotpParam(context);
                IExtPluginHandler handler = new SrcApplyPushProjectHandler();
                handler.process(context);
                // A non-empty handler message is taken to mean projects were created. With exactly
                // one entry in the object map that project opens in edit mode; otherwise the
                // message is shown and the project list opens.
                if(null != context.getMessage() && context.getMessage().length() > 0) {
                    if (null != context.getObjMap() && context.getObjMap().size() == 1) {
                        OpenFormUtils.openBillPage(this.getView(), "src_project", SrmCommonUtil.getPkValue(context.getProjectObj()),
                                BillOperationStatus.EDIT, ShowType.MainNewTabPage, null, null);
                    } else {
                        this.getView().showMessage(ResManager.loadKDString("下推项目启动成功。", "SrcApplyManualPushProject_1", "scm-src-common", new Object[0]), context.getMessage().toString(), MessageTypes.Default);
                        OpenFormUtils.openListPage(this.getView(), "src_project", ShowType.MainNewTabPage, null, null, null);
                    }
                    // The list is refreshed after either outcome, once a message was produced.
                    this.getView().invokeOperation("refresh");
                }
            }
        }
    }

}
