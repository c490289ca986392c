/*
 * Scheduled task that starts negotiation bills from decision records. It loads src_decisionf7 rows
 * with openstatus "3" or "4", billstatus "A" and a scheme flagged for auto-negotiation. For each
 * row it applies the working-day rule, takes a lock per task and project, creates a negotiation
 * bill, then submits and audits it. Every failure goes through buildMessage, which writes a
 * business-operation log and appends to a buffer that is logged once after the loop.
 */
package kd.scm.src.common.negopen;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pds.common.bizop.PdsBizOperateLogUtils;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.task.IPdsAutoTaskExecutor;
import kd.scm.pds.common.task.PdsAutoTaskContext;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SrcDateUtils;
import kd.scm.src.common.util.SrcNegotiateUtil;
import kd.scm.src.common.util.SrcProjectLockUtil;

/**
 * @Descrip 议价单自动发起
 *
 */
public class SrcNegAutoStartService implements IPdsAutoTaskExecutor {

  private static final long serialVersionUID = 1L;

  /**
   * 系统后台自动执行定时任务
   */
  @Override
  public synchronized void execute(PdsAutoTaskContext taskContext) {
    BizLog.log("###SrcNegAutoStartService start execute");
    QFilter qfilters = buildQFilter(taskContext);
    // 包含属性：id,negscheme,org
    DynamicObject[] billObjs = BusinessDataServiceHelper.load(
        "src_decisionf7",
        "id,negscheme,org", qfilters.toArray());
    if (billObjs == null || billObjs.length == 0) {
      BizLog.log(String.format(ResManager.loadKDString("%1$s：自动发送议价失败，没有符合要求的项目，查询条件为：%2$s。", "SrcNegAutoStartService_0", "scm-src-common", new Object[0]), this.getClass(), qfilters.toString()));
      return;
    }
    // 处理最终异常消息
    StringBuilder monitorMsg = new StringBuilder();
    // 操作日志实体名
    String entityName = billObjs[0].getDataEntityType().getName();
    String opKey = "SrcNegAutoStartService";
    // 处理标的
    for (DynamicObject billObj : billObjs) {
      // The loaded record's id is used as the project id for logging and for the lock key.
      long projectId = billObj.getLong("id");
      // 重新验证是否允许自动议价 节假日验证
      if (!this.isAllowNegotiate(billObj)) {
        //节假日不允许议价--直接写调度日志，不产生单据。
        String opType = ResManager.loadKDString("寻源自动发起议价--节假日不允许议价，或未正确设置工作日历。","SrcNegAutoStartService_16", "scm-src-common", new Object[0]);
        buildMessage(taskContext, null, projectId, entityName, opKey, opType, SrcDateUtils.getCurrentDateTime(), monitorMsg);
        continue;
      }

      // 根据任务和项目锁定标的
      String lockKey = SrcProjectLockUtil.getAutoTaskLockKey(opKey, billObj.getLong("id"));
      // The key combines opKey with the id, so a concurrent run of this task on the same record is
      // refused and logged.
      if (!SrcProjectLockUtil.tryLockProject(lockKey)) {
        String opType = ResManager.loadKDString("寻源自动发送议价--并发任务执行失败。", "SrcNegAutoStartService_11", "scm-src-common", new Object[0]);
        buildMessage(taskContext, null, projectId, entityName, opKey, opType, lockKey, monitorMsg);
        continue;
      }
      try {
        // 创建议价单
        ExtPluginContext context = SrcNegotiateUtil.createNegBill(billObj.getLong("id"), null);
        // A failed creation is reported through the context flag, and its message becomes the log
        // text.
        if (!context.isSucced()) {
          String opType = ResManager.loadKDString("寻源自动发送议价--创建议价单失败。", "SrcNegAutoStartService_12", "scm-src-common", new Object[0]);
          buildMessage(taskContext, null, projectId, entityName, opKey, opType, context.getMessage().toString(), monitorMsg);
        } else {
          // 执行单据提交操作
          OperationResult result = PdsCommonUtils
              .doOperation("src_negotiatebill", context.getBillId(), "submit", OperateOption.create());
          // A null result counts as success, and audit is still attempted after a failed submit.
          if ((null != result) && !result.isSuccess()) {
            String opType = ResManager.loadKDString("寻源自动发送议价--议价单提交失败。", "SrcNegAutoStartService_13", "scm-src-common", new Object[0]);
            buildMessage(taskContext, result, projectId, entityName, opKey, opType, "", monitorMsg);
          }
          // 执行单据审核操作
          OperationResult result2 = PdsCommonUtils
              .doOperation("src_negotiatebill", context.getBillId(), "audit", OperateOption.create());
          if ((null != result2) && !result2.isSuccess()) {
            String opType = ResManager.loadKDString("寻源自动发送议价--议价单审核失败。", "SrcNegAutoStartService_14", "scm-src-common", new Object[0]);
            buildMessage(taskContext, result2, projectId, entityName, opKey, opType, "", monitorMsg);
          }
        }
      } finally {
        // 解锁
        SrcProjectLockUtil.unLockProject(lockKey);
      }
    }

    // 处理最终异常消息
    if (monitorMsg.length() > 0) {
      BizLog.log(monitorMsg.toString());
    }
  }

  /**
   * Starts from the given message and appends the operation's errors when a result is given. It
   * logs with projectId as both ids, then appends opType and the log text with no separator; for
   * example "A" and "k" give "Ak".
   */
  public void buildMessage(PdsAutoTaskContext context, OperationResult result, long projectId, String entityName, String opKey, String opType,
      String message, StringBuilder monitorMsg) {
    StringBuilder logMsg = new StringBuilder(message);
    if (null != result) {
      PdsCommonUtils.buildOpErrorMessage(result, logMsg);
    }
    PdsBizOperateLogUtils.recordBizOpLog(projectId, projectId, entityName, opKey, opType, logMsg.toString());
    // 日志内容
    monitorMsg.append(opType).append(logMsg);
  }

  public boolean isAllowNegotiate(DynamicObject billObj) {
    // 获取方案
    DynamicObject negSchemeObj = billObj.getDynamicObject("negscheme");
    // With isholidays true any day is allowed; otherwise the current time must be a work day in
    // the org's calendar.
    boolean isholidaysAllowNeg = negSchemeObj.getBoolean("isholidays");
    if (isholidaysAllowNeg) {
      return true;
    }
    return SrcDateUtils.isWorkDay(billObj.getLong("org.id"), TimeServiceHelper.now());
  }

  private QFilter buildQFilter(PdsAutoTaskContext taskContext) {
    // Only openstatus "3" or "4", billstatus "A", and a negotiation scheme with isautonegotiate
    // "1" qualify.
    QFilter qfilters = new QFilter("openstatus", "in", PdsCommonUtils.buildSet(new String[]{"3","4"}));
    qfilters.and(ExtFilterUtils.getStringFilter("billstatus", "A"));
    qfilters.and("negscheme.isautonegotiate", "=", "1");
    return qfilters;
  }

}
