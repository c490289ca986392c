/*
 * Scheduled task that opens due negotiation bills. It queries audited src_negotiatebill rows with
 * opentype "3", isquotebidopen "0" and a deadline at or before now, then loads those bills in
 * full. For each bill it skips projects with a pending SYS064 change bill, runs the open
 * verification and takes the project lock. It then runs the open steps in a new transaction, and
 * the post-transaction steps only if that transaction did not fail. Verification and open failures
 * collect in one message that is logged at the end.
 */
package kd.scm.src.common.negopen;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.bizop.PdsBizOperateLogUtils;
import kd.scm.pds.common.task.IPdsAutoTaskExecutor;
import kd.scm.pds.common.task.PdsAutoTaskContext;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;
import kd.scm.src.common.util.SrcProjectLockUtil;

/**
 * 
 * @Descrip 供应商协商单自动开标
 *
 */
public class SrcNegAutoOpenService implements IPdsAutoTaskExecutor {

  private static final long serialVersionUID = 1L;

  /**
   * synchronized only serialises calls on this instance; clashes between runs are handled by the
   * per-project lock below.
   */
  @Override
  public synchronized void execute(PdsAutoTaskContext taskContext) {
    BizLog.log("###SrcNegAutoOpenService start execute");
    QFilter qfilters = buildQFilter();
    DynamicObjectCollection rows = QueryServiceHelper.query(
        "src_negotiatebill", "id,project", qfilters.toArray());
    // When nothing is due, the filter text is logged and the task ends.
    if (rows == null || rows.size() == 0) {
      BizLog.log(String.format(
          ResManager.loadKDString("%1$s：自动开标失败，没有符合要求的项目，查询条件为：%2$s。",
              "SrcNegAutoOpenService_0", "scm-src-common", new Object[0]),
          this.getClass(), qfilters.toString()));
      return;
    }

    StringBuilder message = new StringBuilder();
    // pkIds and projectIds are parallel by row; a project with several due bills appears more than
    // once, which the "in" filter tolerates.
    Object[] pkIds = new Object[rows.size()];
    Object[] projectIds = new Object[rows.size()];
    for (int i = 0; i < rows.size(); i++) {
      pkIds[i] = rows.get(i).getLong("id");
      projectIds[i] = rows.get(i).getLong("project");
    }
    // 检查项目下是否存在已提交未审核的变更单
    Map<String, Object> bidChangeObjMap = this.getBidChangeObjMap(projectIds);
    // An empty object supplies the full entity type, so load returns complete bills rather than
    // the two queried fields.
    DynamicObject negObj = BusinessDataServiceHelper.newDynamicObject(
        "src_negotiatebill");
    DynamicObject[] negObjs = BusinessDataServiceHelper.load(pkIds,
        negObj.getDynamicObjectType());
    for (DynamicObject negBillObj : negObjs) {
      long projectId = negBillObj.getLong("project.id");
      // 项目下有未审核变更单时，跳过
      if (null != bidChangeObjMap.get(String.valueOf(projectId))) {
        BizLog.log(
            "###SrcNegAutoOpenService exist unAudit changeBill:" + projectId);
        continue;
      }
      // 开标校验
      String result = SrcNegOpenFacade.negAutoOpenVerify(negBillObj);
      // Success is the literal "succed"; any other return value is the failure text that is logged
      // and collected.
      if (!"succed".equals(result)) {
        // 校验失败，加入操作日志
        PdsBizOperateLogUtils.recordBizOpLog(projectId,
            negBillObj.getLong("id"),
            negBillObj.getDataEntityType().getName(), "NegAutoOpen",
            ResManager.loadKDString("议价自动开标校验失败",
                "SrcNegAutoOpenService_3", "scm-src-common", new Object[0]),
            result);
        BizLog.log(String.format(
            ResManager.loadKDString("%1$s：议价自动开标校验失败，相关信息：%2$s。",
                "SrcNegAutoOpenService_1", "scm-src-common", new Object[0]),
            this.getClass(), result));
        message.append(result);
        continue;
      }

      // 锁定项目
      String lockKey = SrcProjectLockUtil.getBidAutoLockKey(projectId);
      // A busy lock skips the bill with only a BizLog line; nothing is added to the final message.
      if (!SrcProjectLockUtil.tryLockProject(lockKey)) {
        BizLog.log("###SrcNegAutoOpenService getProjectLock fail:" + lockKey);
        continue;
      }
      // 执行开标
      boolean isSucced = true;
      // requiresNew gives these three steps their own transaction. An exception in any of them
      // rolls all three back and sets isSucced false, which skips the post-transaction steps.
      try (TXHandle tx = TX.requiresNew()) {
        try {
          SrcNegOpenFacade.negOpenHandle(negBillObj);
          SrcBidOpenFacade.setProjectOpenStatus(projectId);
          SrcNegOpenFacade.negDetailsHandle(negBillObj);
        } catch (Exception e) {
          message.append(e.getMessage());
          isSucced = false;
          tx.markRollback();
        }
      }
      // These steps run outside the transaction; finally releases the lock even if they throw, and
      // the exception then leaves execute.
      try {
        if (isSucced) {
          SrcNegOpenFacade.negOpenAfterTX(negBillObj);
          SrcBidOpenFacade.synthCalculate("src_compare", projectId);
        }
      } finally {
        // 解锁项目
        SrcProjectLockUtil.unLockProject(lockKey);
      }
    }
    // Change-bill skips and lock skips add nothing to the message, so "end" is logged even when
    // bills were skipped for those reasons.
    if (message.length() > 0) {
      BizLog.log(String.format(
          ResManager.loadKDString("%1$s：议价自动开标失败，相关信息：%2$s。",
              "SrcNegAutoOpenService_2", "scm-src-common", new Object[0]),
          this.getClass(), message.toString()));
    }
    else {
      BizLog.log("###SrcNegAutoOpenService end.");
    }

  }

  private QFilter buildQFilter() {
    Date currentDate = TimeServiceHelper.now();
    QFilter qfilters = new QFilter("billstatus", "=",
        BillStatusEnum.AUDIT.getVal());
    qfilters.and("isquotebidopen", "=", "0");
    qfilters.and("opentype", "=", "3");
    // 已到截止时间
    qfilters.and("deadline", "<=", currentDate);
    return qfilters;
  }

  /**
   * The parameter holds project ids. Each project with a SYS064 change bill in status "B" maps to
   * one such bill, the last one returned.
   */
  private Map<String, Object> getBidChangeObjMap(Object[] pkIds) {
    Map<String, Object> bidChangeObjMap = new HashMap<>(8);
    QFilter bidChangeFilter = new QFilter("project", "in", pkIds);
    bidChangeFilter.and("template.number", "=", "SYS064");
    bidChangeFilter.and("billstatus", "=", "B");
    DynamicObjectCollection bidChangeCols = QueryServiceHelper.query(
        "src_bidchange", "id,project", bidChangeFilter.toArray());
    for (DynamicObject bidChange : bidChangeCols) {
      bidChangeObjMap.put(String.valueOf(bidChange.getLong("project")),
          bidChange);
    }
    return bidChangeObjMap;
  }

}
