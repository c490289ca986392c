/*
 * Periodic refresh step. It re-initializes dynamic data and the remaining time, then applies the
 * bidding rules. While the status is bidding, it extends time and rebuilds static data when
 * getVie_purlist is "1" or "2" and suppliers have committed data, then refreshes ranks. Once the
 * status is evaluating, the auto-refresh countdown is set to zero and paused; otherwise its period
 * is reset.
 */
package kd.scm.src.common.vie;

import kd.bos.ext.form.control.CountDown;
import kd.scm.pds.common.enums.SrcVieStatusEnums;
import kd.scm.pds.common.vie.PdsVieContext;
import kd.scm.pds.common.vie.PdsVieHelper;

public class SrcVieCDByRefresh implements ISrcVieCDByRefresh {
  private static final long serialVersionUID = 1L;
  
  public SrcVieCDByRefresh() {}
  
  public void process(PdsVieContext context) {
    SrcVieFacade.initVieDynamic(context);
    PdsVieHelper.setRestOfTime(context);
    SrcVieInitVieRule init = new SrcVieInitVieRule();
    init.process(context);
    if (SrcVieStatusEnums.BIDDING.getValue().equals(context.getBidStatus())) {
      if ((("1".equals(context.getVie_purlist())) || ("2".equals(context.getVie_purlist()))) && (PdsVieHelper.isSupplierCommitData(context))) {
        SrcVieFacade.vieAddTime(context);
        SrcVieFacade.initVieStatic(context);
        // Clearing the commit flag after handling stops the next refresh from adding time again
        // for the same submission.
        PdsVieHelper.setSupplierCommitData(context, "0");
      }
      SrcVieFacade.refreshRank(context);
    }
    if (SrcVieStatusEnums.EVALUATING.getValue().equals(context.getBidStatus())) {
      CountDown autorefreshCD = (CountDown)context.getView().getControl("autorefresh_cd");
      autorefreshCD.setDuration(0);
      autorefreshCD.pause();
    } else {
      PdsVieHelper.setAutoRefreshTimes(context.getView(), context.getSrcRefreshTimes());
    }
  }
}
