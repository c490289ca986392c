// Stand-in for the shared sourcing module's vie helpers: the amount that holds now and the
// parameters of the hall page.
package kd.scm.pds.common.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.vie.PdsVieContext;
import kd.scm.pds.common.vie.PdsVieHelper;

public class SrcCompeteUtils {

    /**
     * The project total of the supplier that ranks first in the vie bill's current turn (with tax
     * unless the tax type is "2"); zero before the first quote.
     */
    public static BigDecimal getCurrentValidAmt(DynamicObject vieBillObj) {
        PdsVieContext context = new PdsVieContext();
        context.setProjectId(PdsCommonUtils.object2Long(vieBillObj.getPkValue()));
        context.setVieBillObj(vieBillObj);
        context.setTurns(PdsVieHelper.getLastNegTurns(PdsVieHelper.getLastNegTurnsObj(context.getProjectId())));
        context.setVieturns(PdsVieHelper.getLastVieTurns(context.getProjectId(), context.getTurns()));
        PdsVieHelper.getQuoteDataFromDB(context);
        PdsVieHelper.calcSumAmountAndRank(context);
        String amountKey = "2".equals(PdsVieHelper.getTaxType(vieBillObj)) ? "proamount" : "protaxamount";
        for (Map<String, Object> rankMap : context.getQuoteRank().values()) {
            if (Integer.valueOf(1).equals(rankMap.get("prorank"))) {
                return (BigDecimal) rankMap.get(amountKey);
            }
        }
        return BigDecimal.ZERO;
    }

    /** The parameters that the hall of the project opens with. */
    public static Map<String, Object> getValidProjectId(long projectId) {
        Map<String, Object> params = new HashMap<>(4);
        params.put("projectid", projectId);
        return params;
    }
}
