/*
 * Finds, for each purchase-list item of the project, the best opened quote, and writes that best
 * price and each row's price rank onto the context's purchase-list rows. Opened quotes are queried
 * in price order and grouped by purchase-list id. Each quote's 1-based position in its group
 * becomes its rank, and the first quote supplies the best prices. A flag in the global context's
 * custom map makes the work run at most once per global calculation.
 */
package kd.scm.src.common.calc.rank;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.src.common.calc.SrcCalcContext;

/**
 * 處理最優價格：按採購清單取最優報價，回寫最優價格及價格排名
 */
public class SrcRankHandleOptimalPrice implements ISrcRankResult{
	private static final long serialVersionUID = 1L;
	@Override
	public void process(SrcCalcContext context) {
		if (null == context.getPurlistObjs() || context.getPurlistObjs().length == 0) {
			return;
		}
		// The flag is keyed by this class's simple name and set to "1" only after a full pass.
		// Later calls that share the same global context return here.
		Object isProcessed = context.getGlobalContext().getCustomMap().get(SrcRankHandleOptimalPrice.class.getSimpleName());
		if (null != isProcessed && isProcessed.toString().equals("1")) {
			return;
		}
		// 包件方案信息
		SrcRankFacade.getPkgSchemeInfo(context);
		Map<Long, List<DynamicObject>> purlistMap = getUpdatePurlistRows(context);	//rows to update
		Map<Long, List<DynamicObject>> optimalPurlistMap = getOptimalPurlistRows(context); 	//optimal supplier
		// If either side is empty, the method returns before setting the flag, so a later call
		// will try again.
		if (purlistMap.size() == 0 || optimalPurlistMap.size() == 0) {
			return;
		}
		//integration
		for (Map.Entry<Long, List<DynamicObject>> entry : purlistMap.entrySet()) {
			List<DynamicObject> optimalPurlists = optimalPurlistMap.get(entry.getKey());
			if (null == optimalPurlists || optimalPurlists.size() == 0) {
				continue;
			}
			
			// Each quote's position in the price-ordered group is its rank. For quotes ordered A,
			// B, C, the map holds A→1, B→2, C→3.
			Map<Long, Integer> optimalMap = new HashMap<>(optimalPurlists.size());
			int index = 1;
			for (DynamicObject optimalPurlist : optimalPurlists) {
				// the optimal rank
				optimalMap.put(optimalPurlist.getLong("id"), index++);
			}
			
			for (DynamicObject row : entry.getValue()) {
				// Every row of the item gets the first quote's prices, with locprice going to
				// "bestprice" and loctaxprice to "usdprice", whatever the tax type.
				row.set("bestprice", optimalPurlists.get(0).getBigDecimal("locprice"));
				row.set("usdprice", optimalPurlists.get(0).getBigDecimal("loctaxprice"));
				// Rows are matched to quotes by their own id. A row whose id is not among the
				// queried quotes gets a null rank.
				row.set("pricerank", optimalMap.get(row.getLong("id")));
			}
		}
		
		// Marking the work done here, after every item is updated, keeps the one-run rule tied to
		// a completed pass.
		context.getGlobalContext().getCustomMap().put(SrcRankHandleOptimalPrice.class.getSimpleName(), "1");
	}
	
	/**
	 * group the purlist entries to update by purlist id
	 * @param context
	 * @return
	 */
	private Map<Long, List<DynamicObject>> getUpdatePurlistRows(SrcCalcContext context) {
		DynamicObject[] rows = context.getPurlistObjs();
		return Arrays.asList(rows).stream().collect(Collectors.groupingBy(e -> e.getLong("purlist.id")));
	}
	
	/**
	 * get the optimal purlist entry order by price
	 * @param context
	 * @return
	 */
	private Map<Long, List<DynamicObject>> getOptimalPurlistRows(SrcCalcContext context) {
		String selectFields = "id,suppliertype,supplier.id,purlist.id,locprice,loctaxprice";
		QFilter qfilters = getPurlistFilter(context);
		// Quotes with neither price above zero are left out, so they get no rank and cannot be the
		// best price.
		qfilters.and(new QFilter("locprice", ">", BigDecimal.ZERO).or("loctaxprice", ">", BigDecimal.ZERO));
		String taxType = context.getProjectObj().getString("taxtype");
		String orderby = " purlist";
		// Rank calculation type "2" orders prices descending, so the highest price ranks first;
		// otherwise the lowest ranks first. Tax type "2" sorts by locprice before loctaxprice, and
		// any other type does the reverse. Equal prices fall back to earlier delivery date, then
		// earlier quote date.
		if ("2".equals(context.getRankCalcType())) {
			orderby += taxType.equals("2") ? ", locprice desc, loctaxprice desc, deliverdate, quotedate" : ", loctaxprice desc, locprice desc, deliverdate, quotedate";
		} else {
			orderby += taxType.equals("2") ? ", locprice, loctaxprice, deliverdate, quotedate" : ", loctaxprice, locprice, deliverdate, quotedate";
		}
		DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7", selectFields, qfilters.toArray(), orderby);
		// groupingBy keeps each group in query order, so each list stays sorted by price and its
		// first entry is the optimal quote.
		return rows.stream().collect(Collectors.groupingBy(e -> e.getLong("purlist.id")));
	}
	
	/**
	 * get QFilter of f7 purlist
	 * @param context
	 * @return
	 */
	private QFilter getPurlistFilter(SrcCalcContext context) {
		// Only quotes on the context's project whose entry status is in the status set take part.
		QFilter qfilters = new QFilter("project", "=", context.getProjectObj().getPkValue());
		qfilters.and("entrystatus", "in", getStatusSet());
		return qfilters;
	}
	
	private Set<String> getStatusSet() {
		// The set holds just the OPENED status value.
		Set<String> statusSet = new HashSet<>(4);
		statusSet.add(ProjectStatusEnums.OPENED.getValue());
		
		return statusSet;
	}
}
