/*
 * Pushes selected sourcing demand entries from a list to project bills in two steps. pushProject
 * runs SrcDemandPushProjectVerify on the selected entry ids; if any pass, it keeps the ids as JSON
 * in the page cache under "pushproject" and shows a confirmation. confirmCallBack reads the cached
 * ids, sets the demand conversion parameters, runs SrcDemandPushProjectHandler, and then opens the
 * created project or the project list and refreshes. The callback relies on the cache entry
 * written in pushProject, so the two steps must run in that order.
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
 * 寻源需求下推项目
 *
 *
 */
public class SrcDemandManualPushProject extends AbstractListPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        // Only the pushproject operation key triggers the push; other keys pass through.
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
        // The ids are entry primary keys, so the key of the entry entity from the current list
        // selection goes into the context with them.
        context.setEntryEntityId(list.getCurrentSelectedRowInfo().getEntryEntityKey());
        IExtPluginHandler verify = new SrcDemandPushProjectVerify();
        verify.process(context);
        if (!context.isVerifyOk()) {
            this.getView().showMessage(ResManager.loadKDString("没有符合条件的记录。", "SrcDemandManualPushProject_0", "scm-src-common", new Object[0]), context.getVerifyMessage(), MessageTypes.Default);
            // The cache entry is cleared when nothing qualifies, so no ids from an earlier
            // selection stay stored.
            getPageCache().put("pushproject", null);
            return;
        }
        // The handle ids read here are the ones verification kept, not the raw selection. For
        // example, 4 selected rows of which 2 pass store 2 ids for the callback.
        getPageCache().put("pushproject", SerializationUtils.toJsonString(context.getHandleIds()));
        this.getView().showConfirm(context.getVerifyMessage(), MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener("pushproject"));
    }

    /**
     * 确认框选择事件处理
     *
     * @param evt
     */
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // A Cancel result stops here, so nothing is converted.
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
                // A new context is built for the callback, so the entity name is taken from the
                // list and the demand conversion parameters are set again before the handler runs.
                context.setEntityId(list.getEntityType().getName());
                SrcPushProjectUtils.demandInitBotpParam(context);
                IExtPluginHandler handler = new SrcDemandPushProjectHandler();
                handler.process(context);
                // Projects are treated as created only when the handler left a non-empty message.
                // A single object map entry opens that project; otherwise the message is shown and
                // the project list opens.
                if(null != context.getMessage() && context.getMessage().length() > 0) {
                    if (null != context.getObjMap() && context.getObjMap().size() == 1) {
                        OpenFormUtils.openBillPage(this.getView(), "src_project", SrmCommonUtil.getPkValue(context.getProjectObj()),
                                BillOperationStatus.EDIT, ShowType.MainNewTabPage, null, null);
                    } else {
                        this.getView().showMessage(ResManager.loadKDString("下推项目启动成功。", "SrcDemandManualPushProject_1", "scm-src-common", new Object[0]), context.getMessage().toString(), MessageTypes.Default);
                        OpenFormUtils.openListPage(this.getView(), "src_project", ShowType.MainNewTabPage, null, null, null);
                    }
                    this.getView().invokeOperation("refresh");
                }
            }
        }
    }
}
