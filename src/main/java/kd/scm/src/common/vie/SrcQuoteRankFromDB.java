/*
 * getData loads quotes from the database into the context, and rankData computes summed amounts
 * and then ranks, all through PdsVieHelper. getData returns this, so the two calls can be chained.
 */
package kd.scm.src.common.vie;

import kd.scm.pds.common.vie.PdsVieContext;
import kd.scm.pds.common.vie.PdsVieHelper;

public class SrcQuoteRankFromDB implements ISrcQuoteRankFromDB {
  private static final long serialVersionUID = 1L;
  
  public SrcQuoteRankFromDB() {}
  
  public ISrcQuoteRankFromDB getData(PdsVieContext context) {
    PdsVieHelper.getQuoteDataFromDB(context);
    return this;
  }
  

  public void rankData(PdsVieContext context)
  {
    PdsVieHelper.calcSumAmountAndRank(context);
    PdsVieHelper.rankQuoteData(context);
  }
}
