/*
 * Check run before a bidding round is finished. It writes to the context only to reject the
 * request, setting verify to false with a localized message when the status is not bidding.
 */
package kd.scm.src.common.vie;

import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.enums.SrcVieStatusEnums;
import kd.scm.pds.common.vie.PdsVieContext;
import kd.scm.pds.common.vie.PdsVieHelper;

public class SrcFinishVerify implements ISrcFinishVerify {
  private static final long serialVersionUID = 1L;
  
  public SrcFinishVerify() {}
  
  public void verifyData(PdsVieContext context) {
    long restOfTime = PdsVieHelper.getRestOfTime(context);
    // An expired round already in evaluating passes without any write. For example, restOfTime 0
    // with status evaluating returns before the bidding check.
    if ((restOfTime <= 0L) && 
      (context.getBidStatus().equals(SrcVieStatusEnums.EVALUATING.getValue())))
      return;

    if (!context
        .getBidStatus().equals(SrcVieStatusEnums.BIDDING.getValue())) {
      context.setVerify(Boolean.valueOf(false));
      context.setMessage(ResManager.loadKDString("该项目的状态不是竞价中，不能进行完成处理。", "SrcFinishVerify_0", "scm-src-common", new Object[0]));
      return;
    }
  }
}
