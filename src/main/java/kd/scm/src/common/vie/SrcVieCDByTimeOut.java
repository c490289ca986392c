/*
 * Handles a countdown that reached zero. If time remains it returns at once. Otherwise it tries
 * vieAddTime and finishes the round when that returns false. It then builds a new context from the
 * project id and finishes again if that context still shows bidding with no time left. Finally it
 * re-initializes dynamic data, the remaining time and the ranks.
 */
package kd.scm.src.common.vie;

import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.pds.common.vie.PdsVieContext;
import kd.scm.pds.common.vie.PdsVieHelper;

public class SrcVieCDByTimeOut implements ISrcVieCDByTimeOut {
  private static final long serialVersionUID = 1L;
  
  public SrcVieCDByTimeOut() {}
  
  public void process(PdsVieContext context) { context.setEndDate(TimeServiceHelper.now());
    long restOfTime = PdsVieHelper.getRestOfTime(context);
    if (restOfTime > 0L) {
      return;
    }
    context.setAddTime(Boolean.valueOf(false));
    context.setTimeoutTimes(TimeServiceHelper.now().getTime());
    if (!SrcVieFacade.vieAddTime(context)) {
      SrcVieFacade.vieFinish(context);
    }
    ISrcVieInitContext hander = SrcVieFactory.getSrcVieInitContext();
    PdsVieContext newContext = hander.createVieContext(context.getProjectId());
    restOfTime = PdsVieHelper.getRestOfTime(newContext);
    if ((restOfTime <= 0L) && 
      (BidStatusEnum.BIDDING.getVal().equals(newContext.getBidStatus()))) {
      SrcVieFacade.vieFinish(context);
    }
    SrcVieFacade.initVieDynamic(context);
    PdsVieHelper.setRestOfTime(context);
    SrcVieFacade.refreshRank(context);
  }
}
