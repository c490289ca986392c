/*
 * Delegates loading and ranking of the quotes to SrcVieFactory's quote-rank step. It then regroups
 * the context's quote rank by purchase-list item and writes each group through PdsVieHelper.
 * updateRedis reads only what the context holds, so the two earlier calls must run first.
 */
package kd.scm.src.common.vie;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.vie.PdsVieContext;
import kd.scm.pds.common.vie.PdsVieHelper;

/**
 * Puts the ranks of the quotes into the hall's cache: one entry for each purchase-list item, under
 * "projectId|purlistId", holding the rank of each supplier by its id.
 */
public class SrcRedisUpdateFromDB implements ISrcRedisUpdateFromDB {

    private static final long serialVersionUID = 1L;

    @Override
    public ISrcRedisUpdateFromDB getData(PdsVieContext context) {
        SrcVieFactory.getSrcQuoteRankFromDB().getData(context);
        return this;
    }

    @Override
    public ISrcRedisUpdateFromDB handleData(PdsVieContext context) {
        SrcVieFactory.getSrcQuoteRankFromDB().rankData(context);
        return this;
    }

    @Override
    public void updateRedis(PdsVieContext context) {
        Map<String, Map<String, Map<String, Object>>> purlistRanks = new HashMap<>(16);
        for (Map<String, Object> rankMap : context.getQuoteRank().values()) {
            DynamicObject quote = (DynamicObject) rankMap.get("supplierquote");
            // For example, project 100 and a quote on purchase-list item 5 give the key "100|5".
            String key = String.valueOf(context.getProjectId()) + '|' + quote.getString("purlist.id");
            // Within one item the supplier id is the inner key, so a second rank map for the same
            // supplier replaces the first.
            purlistRanks.computeIfAbsent(key, k -> new HashMap<>(8)).put(quote.getString("supplier.id"), rankMap);
        }
        for (Map.Entry<String, Map<String, Map<String, Object>>> entry : purlistRanks.entrySet()) {
            PdsVieHelper.getInstance().put(entry.getKey(), entry.getValue());
        }
    }
}
