/*
 * Runs the push from a sourcing application to project bills for one bill. process first checks
 * the bill's isproject value. pushProject then reloads the bill, verifies and converts all its
 * entry rows, and opens the result. State passes through the ExtPluginContext: handle ids are set
 * before SrcApplyPushProjectVerify runs, and the verify flag, target objects and object map are
 * read afterwards. The handleOk flag decides both which isproject values qualify and whether a
 * failed check is shown to the user.
 */
package kd.scm.src.common.pushproject;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.OpenFormUtils;

/**
 * 寻源申请，审核时下推项目
 *
 *
 */
public class SrcApplyAuditPushProject implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        QFilter qfilter = new QFilter("id", "=", context.getBillId());
        // When handleOk is false, isproject 1 or 2 qualifies; when true, only 2 does. A bill with
        // any other value stops here with verifyOk set false.
        if (!context.isHandleOk()) {
            qfilter.and(new QFilter("isproject", "=", "1").or("isproject", "=", "2"));
        } else {
            qfilter.and("isproject", "=", "2");
        }
        if (!QueryServiceHelper.exists(context.getBillObj().getDataEntityType().getName(), qfilter.toArray())) {
            context.setVerifyOk(false);
            return;
        }
        pushProject(context);
    }

    public void pushProject(ExtPluginContext context) {
        DynamicObject billObj = BusinessDataServiceHelper.loadSingle(context.getBillId(),
                context.getBillObj().getDataEntityType().getName());
        context.setEntityId(billObj.getDataEntityType().getName());
        DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
        // Every entry row id of the bill becomes a handle id, so verification and conversion cover
        // the whole bill rather than a selection.
        Set<Long> selectIds = rows.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        context.setHandleIds(selectIds);
        IExtPluginHandler verify = new SrcApplyPushProjectVerify();
        verify.process(context);
        if (!context.isVerifyOk()) {
            // With handleOk true the verification failure ends the push silently; only the other
            // path shows the message.
            if (!context.isHandleOk()) {
                context.getView().showTipNotification(context.getVerifyMessage());
            }
            return;
        }
        IExtPluginHandler handler = new SrcApplyPushProjectHandler();
        handler.process(context);
        if (context.isSucced() && null != context.getView()) {
            List<DynamicObject> targetObjs = context.getTargetObjs();
            // Exactly one target opens in edit mode, found in the object map by the target's id.
            // Zero or several targets open the project list instead.
            if (targetObjs.size() == 1 && context.isSucced()) {
                Long targetId = targetObjs.get(0).getLong("id");
                DynamicObject projectObj = context.getObjMap().get(targetId);
                OpenFormUtils.openBillPage(context.getView(), "src_project", projectObj.getPkValue(),
                        BillOperationStatus.EDIT, ShowType.MainNewTabPage, null, null);
            } else {
                OpenFormUtils.openListPage(context.getView(), "src_project", ShowType.MainNewTabPage, null, null, null);
            }
        }
    }
}
