/*
 * Records a handling action on a bidding. It writes an application log through ILogService, then a
 * business operation log for all suppliers in the current turn, stores that log's id on the
 * context and messages the suppliers with it. Both logs pick their operation name and text the
 * same way. On the exception form they use the "result" combo label for the handle type and the
 * form's opinion. Handle type "E" logs a restart, and "D" logs an automatic time extension showing
 * delaytime.
 */
package kd.scm.src.common.vie;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pds.common.bizop.PdsBizOperateLogUtils;
import kd.scm.pds.common.util.ComboEditUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.vie.PdsVieContext;
import kd.scm.pds.common.vie.PdsVieHelper;

public class SrcVieHandleLogRecord implements ISrcVieAuthorityVerify {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(PdsVieContext context) {

        ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);
        AppLogInfo loginfo = buildLogInfo(context);
        logService.addLog(loginfo);

        // The supplier set is fetched once and used both for the operation log and for the
        // messages.
        Set<Long> supplierids = PdsVieHelper.getAllVieSupplierIdSet(context.getProjectId(), context.getTurns());
        // 操作记录
        DynamicObject billobj = recordBizOpLog(context, supplierids);
        // The bill id must be on the context before the next call, which reads it back through
        // context.getBillId().
        context.setBillId(PdsCommonUtils.object2Long(billobj.getPkValue()));
        PdsVieHelper.setAllSupplierVieMessage(context, supplierids, context.getBillId());
    }

    protected AppLogInfo buildLogInfo(PdsVieContext context) {
        // This is the current view's data entity, which on the exception form is that form's data
        // rather than context.getVieBillObj(), the bill used for the org and delaytime.
        DynamicObject vieBillObj = context.getView().getModel().getDataEntity();
        AppLogInfo loginfo = new AppLogInfo();
        loginfo.setClientType(RequestContext.get().getClient());
        loginfo.setClientIP(PdsCommonUtils.getLoginIp());

        loginfo.setBizAppID("0DUM2+6E41IA");
        loginfo.setBizObjID("src_vie_online");
        Long orgid = context.getVieBillObj().getLong("org.id");
        // A missing or zero org on the bidding bill falls back to the org of the current request.
        if (orgid == null || 0L == Long.compare(0L, orgid)) {
            loginfo.setOrgID(RequestContext.get().getOrgId());
        } else {
            loginfo.setOrgID(orgid);
        }
        // When the view is not the exception form and the handle type is neither "E" nor "D", no
        // operation name or description is set on the log entry.
        if ("src_vie_exception".equals(context.getView().getEntityId())) {
            String opName = ComboEditUtils.getComboKeyByValue(context.getView().getModel().getDataEntity(), "result", context.getHandleType());
            loginfo.setOpName(opName);
            loginfo.setOpDescription(vieBillObj.getString("opinion"));
        } else if ("E".equals(context.getHandleType())) {// 重新启动
            loginfo.setOpName(ResManager.loadKDString("竞价启动", "SrcVieHandleLogRecord_0", "scm-src-common"));
            loginfo.setOpDescription(ResManager.loadKDString("重新启动竞价", "SrcVieHandleLogRecord_4", "scm-src-common"));
        } else if ("D".equals(context.getHandleType())) {// 自动补时
            loginfo.setOpName(ResManager.loadKDString("自动补计时", "SrcVieHandleLogRecord_6", "scm-src-common"));
            loginfo.setOpDescription(
                    String.format(ResManager.loadKDString("已补计时%1$s分钟，请继续报价。", "SrcVieHandleLogRecord_7", "scm-src-common"), context.getVieBillObj().getInt("delaytime")));
        }
        loginfo.setUserID(RequestContext.get().getCurrUserId());// 操作人
        loginfo.setOpTime(TimeServiceHelper.now());// 操作时间
        return loginfo;
    }

    /**
     * Builds the parameter map for PdsBizOperateLogUtils.recordBizOpLog and returns the record it
     * creates. "billid" also receives the project id, and the handle type is stored as "opkey".
     */
    public DynamicObject recordBizOpLog(PdsVieContext context, Set<Long> supplierids) {
        Map<String, Object> paramMap = new HashMap<String, Object>(16);
        DynamicObject vieBillObj = context.getView().getModel().getDataEntity();
        paramMap.put("project", context.getProjectId());
        paramMap.put("billid", context.getProjectId());
        paramMap.put("entitykey", context.getVieBillObj().getDataEntityType().getName());
        paramMap.put("supplier", supplierids);
        paramMap.put("turns", context.getTurns());
        paramMap.put("vieturns", context.getVieturns());
        paramMap.put("opkey", context.getHandleType());

        String opName = null;
        // desc starts empty rather than null, so the StringBuilder below gets a valid start when
        // no branch matches; in that case only opName stays null.
        String desc = "";
        if ("src_vie_exception".equals(context.getView().getEntityId())) {
            opName = ComboEditUtils.getComboKeyByValue(context.getView().getModel().getDataEntity(), "result", context.getHandleType());
            desc = vieBillObj.getString("opinion");
        } else if ("E".equals(context.getHandleType())) {
            opName = ResManager.loadKDString("竞价启动", "SrcVieHandleLogRecord_0", "scm-src-common");
            desc = ResManager.loadKDString("重新启动竞价", "SrcVieHandleLogRecord_4", "scm-src-common");
        } else if ("D".equals(context.getHandleType())) {
            opName = ResManager.loadKDString("自动补计时", "SrcVieHandleLogRecord_6", "scm-src-common");
            desc = String.format(ResManager.loadKDString("已补计时 %1$s 分钟，请继续报价。", "SrcVieHandleLogRecord_8", "scm-src-common"), context.getVieBillObj().getInt("delaytime"));
        }
        paramMap.put("optype", opName);

        StringBuilder sb = new StringBuilder(desc);
        // For handle type "F", a new line is added with the extension label, the view entity's
        // delaytime and the minutes label; a delaytime of 5 appends the label, "5" and the minutes
        // label.
        if ("F".equals(context.getHandleType())) {
            sb.append('\n').append(ResManager.loadKDString("竞价延长时间：", "SrcVieHandleLogRecord_9", "scm-src-common")).append(context.getView().getModel().getDataEntity().getString("delaytime"))
                    .append(ResManager.loadKDString("(分钟)", "SrcVieHandleLogRecord_3", "scm-src-common"));
        }
        paramMap.put("reason", sb.toString());
        return PdsBizOperateLogUtils.recordBizOpLog(paramMap);
    }

}
