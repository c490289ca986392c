/*
 * Holds static entry points for turning source bills into sourcing projects. Most of them dispatch
 * to extension handlers through ExtPluginFactory by the handler class's simple name. pushProject
 * runs the ISrcPushProject handlers inside one transaction, then the ISrcPushPurlist handlers once
 * per target. After the transaction it replaces the targets with the "targetbill" list and runs
 * the handlers registered as ISrcPushProject plus "_afterTX". The remaining methods are of two
 * kinds. Some are helpers called by the handlers: loading the flow configuration, building the
 * result message and resolving linked source bill ids. Others are wrappers that either build a
 * context from a form view or pass one on to a named handler.
 */
package kd.scm.src.common.pushproject;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.PdsBOTPUtils;

public class SrcPushProjectUtils {

    @SuppressWarnings("unchecked")
    public static void pushProject(ExtPluginContext context) {
        // All project and purchase-list handlers share this transaction. Any exception marks it
        // for rollback and is rethrown as a KDBizException carrying the stack trace text, so the
        // after-transaction step is skipped.
        try (TXHandle h = TX.required()) {
            try {
                doPushProject(context);
            }
            catch (Exception e) {
                h.markRollback();
                throw new KDBizException(ExceptionUtil.getStackTrace(e));
            }
        }
        // Runs only when the transaction block ended without an exception; the targets are
        // replaced by the list stored under "targetbill" before the after-transaction handlers
        // run.
        context.setTargetObjs((List<DynamicObject>) context.getObjsMap().get("targetbill"));
        doPushProjectAfterTX(context);
    }

    private static void doPushProject(ExtPluginContext context) {
        ExtPluginFactory.executeExtplugin(ISrcPushProject.class.getSimpleName(), context, false);
        // Purchase lists are built only when the project handlers left the context successful.
        if (!context.isSucced()) {
            return;
        }

        // 生成采购清单
        for (DynamicObject targetObj : context.getTargetObjs()) {
            context.setTargetObj(targetObj);
            // Project and bill must be set per target because the purchase-list handlers read them
            // from the context, not from the maps.
            context.setProjectObj((DynamicObject) context.getObjMap().get(targetObj.getLong("id")));
            context.setBillObj((DynamicObject) context.getObjMap2().get(targetObj.getLong("id")));

            ExtPluginFactory.executeExtplugin(ISrcPushPurlist.class.getSimpleName(), context, false);
        }
    }

    private static void doPushProjectAfterTX(ExtPluginContext context) {
        ExtPluginFactory.executeExtplugin(ISrcPushProject.class.getSimpleName() + "_afterTX", context, false);
        if (!context.isSucced()) {
            return;
        }
    }

    // 获取源单关联的交易流程信息
    public static DynamicObject getSourceFlowObj(DynamicObject targetObj) {
        // 交易流程配置
        long flowId = targetObj.getLong("srctype.id");
        // Loads the flow configuration record that the target's "srctype" reference points to.
        return BusinessDataServiceHelper.loadSingle(flowId, "pds_flowconfig");
    }

    public static void setResultMessage(ExtPluginContext context) {
        StringBuilder sb = new StringBuilder();
        // The project number text is added to the message that the earlier projects left.
        if (null != context.getMessage() && context.getMessage().length() != 0) {
            sb.append(context.getMessage());
        }
        sb = sb.append(String.format(
                ResManager.loadKDString("寻源项目编号：%1$s。", "SrcPushProjectUtils_0", "scm-src-common",
                        new Object[0]),
                context.getProjectObj().getString("billno")));
        context.setMessage(sb);
    }

    public static Set<Long> getSrcBillIdsByBotpLink(ExtPluginContext context) {
        // The target's link records give the ids of the upstream entry rows; the source bill
        // entity is then queried for those rows' bill ids.
        Set<Long> entryIds = PdsBOTPUtils.getSrcEntryIdsByBotpLink(context.getTargetObj());
        QFilter qfilter = new QFilter("id", "in", entryIds);
        // "src_demandf7two" rows hold the bill id in "source"; every other source entity uses
        // "billid".
        String billIdField = "src_demandf7two".equals(context.getSourceBill()) ? "source" : "billid";
        DynamicObjectCollection rows = QueryServiceHelper.query(context.getSourceBill(), billIdField,
                qfilter.toArray());
        // Collecting into a set removes duplicates: three linked entry rows from two bills yield
        // two ids.
        return rows.stream().map(e -> e.getLong(billIdField)).collect(Collectors.toSet());
    }

    // 寻源申请在生成项目时初始化上下游单据交易流程关联参数
    public static void applyInitBotpParam(ExtPluginContext context) {
        // Each wrapper below passes both the handler's simple name and its full class name to the
        // factory.
        ExtPluginFactory.executeExtplugin(SrcApplyInitBotpParam.class.getSimpleName(), context, false,
                SrcApplyInitBotpParam.class.getName());
    }

    // 寻源申请转项目过程中设置默认值
    public static void applySetDefaultValue(ExtPluginContext context) {
        ExtPluginFactory.executeExtplugin(SrcApplyPushSetDefaultValue.class.getSimpleName(), context, false,
                SrcApplyPushSetDefaultValue.class.getName());
    }

    // 需求池在生成项目时初始化上下游单据交易流程关联参数
    public static void demandInitBotpParam(ExtPluginContext context) {
        ExtPluginFactory.executeExtplugin(SrcDemandInitBotpParam.class.getSimpleName(), context, false,
                SrcDemandInitBotpParam.class.getName());
    }

    // 需求池转项目过程中设置默认值
    public static void demandSetDefaultValue(ExtPluginContext context) {
        ExtPluginFactory.executeExtplugin(SrcDemandPushSetDefaultValue.class.getSimpleName(), context, false,
                SrcDemandPushSetDefaultValue.class.getName());
    }

    // 寻源申请转项目后ui显示提示
    public static void showTipsAfterApplyAudit(IFormView view, AfterDoOperationEventArgs args) {
        ExtPluginContext context = new ExtPluginContext();
        context.setView(view);
        // The tip handler gets only the view, the pk of the form's data and the operation event,
        // in a fresh context.
        context.setBillId(SrmCommonUtil.getPkValue(view.getModel().getDataEntity()));
        context.setAfterDoOperationEventArgs(args);
        ExtPluginFactory.executeExtplugin(SrcApplyToProjectAfterTips.class.getSimpleName(), context, true);
    }

    // 需求池转项目后ui显示提示
    public static void showTipsAfterDemandAudit(IFormView view, AfterDoOperationEventArgs args) {
        ExtPluginContext context = new ExtPluginContext();
        context.setView(view);
        context.setBillId(SrmCommonUtil.getPkValue(view.getModel().getDataEntity()));
        context.setAfterDoOperationEventArgs(args);
        ExtPluginFactory.executeExtplugin(SrcDemandToProjectAfterTips.class.getSimpleName(), context, true);
    }

    // 寻源申请单推项目单过滤条件
    public static QFilter getApplyQFilter(ExtPluginContext context) {
        ExtPluginFactory.executeExtplugin(SrcApplyPushProjectGetQFilter.class.getSimpleName(), context, false,
                SrcApplyPushProjectGetQFilter.class.getName());
        // Returns whatever filter the handler left in the context.
        return context.getQfilters();
    }

    // 需求池转项目过滤条件
    public static QFilter getDemandQFilter(ExtPluginContext context) {
        ExtPluginFactory.executeExtplugin(SrcDemandPushProjectGetQFilter.class.getSimpleName(), context, false,
                SrcDemandPushProjectGetQFilter.class.getName());
        return context.getQfilters();
    }

    /**
     * 寻源申请单手动生成寻源项目
     */
    public static void applyManualPushProject(IFormView view) {
        ExtPluginContext context = new ExtPluginContext();
        context.setView(view);
        // The bill object comes from getDataEntity(true), while the bill id is read from the plain
        // getDataEntity().
        context.setBillObj(view.getModel().getDataEntity(true));
        context.setBillId(SrmCommonUtil.getPkValue(view.getModel().getDataEntity()));
        // 手动生成项目
        context.setOperationKey("pushproject");
        // The operation key is "pushproject" and handleOk starts as false before the handler runs.
        context.setHandleOk(false);
        ExtPluginFactory.executeExtplugin(SrcApplyAuditPushProject.class.getSimpleName(), context, false,
                SrcApplyAuditPushProject.class.getName());
    }
}
