/*
 * Refresh step that rebuilds static data only when suppliers have committed and the per-purlist
 * bid count map has more entries than the grid has rows. It then applies the bidding rules and
 * recomputes the remaining time.
 */
package kd.scm.src.common.vie;

import java.util.Map;

import kd.scm.pds.common.vie.PdsVieContext;
import kd.scm.pds.common.vie.PdsVieHelper;

public class SrcVieCDByRefreshVieHall implements ISrcVieCDByRefresh {
  private static final long serialVersionUID = 1L;
  
  public SrcVieCDByRefreshVieHall() {}
  
  public void process(PdsVieContext context) {
    refreshVieHall(context);
    SrcVieInitVieRule init = new SrcVieInitVieRule();
    init.process(context);
    PdsVieHelper.setRestOfTime(context);
  }
  
  public void refreshVieHall(PdsVieContext context) {
    if (!PdsVieHelper.isSupplierCommitData(context))
      return;
    PdsVieHelper.setSupplierCommitData(context, "0");
    int rowCount = context.getView().getModel().getEntryRowCount("entryentity");
    Map<String, Integer> hasBidCountMap = PdsVieHelper.getHasBidCountMapByPurlist(context);
    // For example, 5 rows with a 6-entry map trigger a rebuild. A null or 5-entry map does not,
    // although the commit flag has already been cleared.
    if ((null == hasBidCountMap) || (hasBidCountMap.size() <= rowCount)) {
      return;
    }
    

    SrcVieFacade.initVieStatic(context);
  }
}
