/*
 * Sorts the context's supplier assessment records best first and stores the array back on the
 * context. A shell sort uses isLargeThen as its ordering: first the scores chosen by the scheme's
 * rank type, then business amount in the direction set by the rank calc type, then the earliest
 * delivery date and the earliest quote time. The dates come from a map built once from
 * purchase-list rows and cached on the global context. Records find their dates only when getKey
 * builds the same key that getSupValidTime stored.
 */
package kd.scm.src.common.calc.rank;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SrcDateUtils;
import kd.scm.src.common.calc.SrcCalcContext;

public class SrcRankSortByValueAndTime implements ISrcRankSorter {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcCalcContext context) {
		DynamicObject[] array = sortByValueAndTime(context);
		context.setAssessArray(array);
	}

	/**
	 * 按照数值排序，当数字相同时加时间的维度排序
	 * 
	 * @param context 组件上下文
	 */
	protected DynamicObject[] sortByValueAndTime(SrcCalcContext context) {
		DynamicObject[] arrays = context.getAssessArray();
		if (arrays.length == 0) {
			return arrays;
		}
		// These are the fallbacks for a supplier with no date in the map. The maximum date never
		// comes before another date, so that supplier loses the delivery tie-break.
		Date deliverDate = SrcDateUtils.getMaxDate();
		Date quoteDate = TimeServiceHelper.now();
		// 获取供应商的报价时间，和最早可交货期
		Map<String, Date> supQuoteTimeMap = context.getGlobalContext().getSupQuoteTimeMap();
		// The map is built only once per global context. Later calls reuse the cached map even if
		// the sum type differs.
		if (null == supQuoteTimeMap) {
			supQuoteTimeMap = getSupValidTime(context);
			context.getGlobalContext().setSupQuoteTimeMap(supQuoteTimeMap);
		}
		// 排序采用希尔排序
		shellSort(context, arrays, deliverDate, quoteDate, supQuoteTimeMap);

		return arrays;
	}

	/**
	 * 希尔排序（插入的各种改进）：不稳定
	 * @param context 上下文
	 * 
	 * @param arrays 待排序的供应商-包记录
	 * @param deliverDate 最大日期
	 * @param quoteDate 当前时间
	 * @param supQuoteTimeMap 供应商不同标识下的时间
	 */
	public void shellSort(SrcCalcContext context, DynamicObject[] arrays, Date deliverDate, Date quoteDate, Map<String, Date> supQuoteTimeMap) {
		DynamicObject temp = null;
		int index = 0;
		// The gap halves from n/2 down to 1; for n=5 the gaps are 2 and then 1. Each pass is an
		// insertion sort that shifts elements right while the held element ranks higher, so the
		// highest record ends first. Records that are equal on every criterion may swap places.
		for (int gap = arrays.length / 2; gap > 0; gap /= 2) {
			for (int i = gap; i < arrays.length; i++) {
				temp = arrays[i];
				for (index = i - gap; index >= 0
						&& isLargeThen(temp, arrays[index], context, arrays, deliverDate, quoteDate, supQuoteTimeMap); index -= gap) {
					arrays[index + gap] = arrays[index];
				}
				// The held element is written back only if something was shifted.
				if (index + gap != i)
					arrays[index + gap] = temp;
			}
		}
	}

	/**
	 * 比较obj1是否比obj2大
	 * 
	 * @param obj1 供应商-包记录
	 * @param obj2 供应商-包记录
	 * @param context 上下文
	 * @param arrays 供应商-包记录数组
	 * @param deliverDate 最大日期
	 * @param quoteDate 当前时间
	 * @param supQuoteTimeMap 供应商不同标识下的时间
	 * 
	 * @return true/false
	 */
	public boolean isLargeThen(DynamicObject obj1, DynamicObject obj2, SrcCalcContext context, DynamicObject[] arrays,
									Date deliverDate, Date quoteDate, Map<String, Date> supQuoteTimeMap) {


		String key1 = getKey(context, obj1);

		BigDecimal sumscore1 = obj1.getBigDecimal("sumscore");
		BigDecimal bizamount1 = obj1.getBigDecimal("bizamount");
		Date deliverDate1 = getDate(supQuoteTimeMap, key1, "deliverdate", deliverDate);
		Date quoteDate1 = getDate(supQuoteTimeMap, key1, "quotedate", quoteDate);
		BigDecimal bizScore1 = obj1.getBigDecimal("bizscore");
		BigDecimal tecScore1 = obj1.getBigDecimal("tecscore").add(obj1.getBigDecimal("othscore"));
		//第二个对象值
		String key2 = getKey(context, obj2);
		BigDecimal sumscore2 = obj2.getBigDecimal("sumscore");
		BigDecimal bizamount2 = obj2.getBigDecimal("bizamount");
		Date deliverDate2 = getDate(supQuoteTimeMap, key2, "deliverdate", deliverDate);
		Date quoteDate2 = getDate(supQuoteTimeMap, key2, "quotedate", quoteDate);
		BigDecimal bizScore2 = obj2.getBigDecimal("bizscore");
		BigDecimal tecScore2 = obj2.getBigDecimal("tecscore").add(obj2.getBigDecimal("othscore"));
		//排序规则：1:综合得分; 2:商务技术; 3技术商务;例如:2表示先比较商务得分,相同时再比较技术得分
		String resultranktype = PdsCommonUtils.object2String(context.getSchemeObj().get("resultranktype"), "1");
		switch(resultranktype) {
			case "1":
				if(sumscore1.compareTo(sumscore2) > 0) {
					return true;
				}else if(sumscore1.compareTo(sumscore2) < 0) {
					return false;
				}
				break;
			case "2":
				if(bizScore1.compareTo(bizScore2) > 0) {
					return true;
				}else if(bizScore1.compareTo(bizScore2) < 0) {
					return false;
				}
				if(tecScore1.compareTo(tecScore2) > 0) {
					return true;
				}else if(tecScore1.compareTo(tecScore2) < 0) {
					return false;
				}
				break;
			case "3":
				if(tecScore1.compareTo(tecScore2) > 0) {
					return true;
				}else if(tecScore1.compareTo(tecScore2) < 0) {
					return false;
				}
				if(bizScore1.compareTo(bizScore2) > 0) {
					return true;
				}else if(bizScore1.compareTo(bizScore2) < 0) {
					return false;
				}
				break;
		}
        //得分相同时按商务金额、交货期、报价时间比较
		if (bizamount1.compareTo(bizamount2) != 0) {
			if ("2".equals(context.getRankCalcType())) { // 降序排列
				if (bizamount1.compareTo(bizamount2) > 0) {
					return true;
				}
			} else { // 升序排列
				if (bizamount1.compareTo(bizamount2) < 0) {
					return true;
				}
			}
		} else {
			// With equal amounts, the earlier delivery date wins, and then the earlier quote time.
			// A full tie returns false, which stops the insertion shift.
			if (bizamount1.compareTo(bizamount2) == 0 && deliverDate1.before(deliverDate2)) {
				return true;
			} else if (bizamount1.compareTo(bizamount2) == 0 && deliverDate1.equals(deliverDate2)
					&& quoteDate1.before(quoteDate2)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Takes purchase-list rows with a positive supplier id and groups them by supplier, by
	 * supplier and list id (sum type 3), or by supplier and material (type 4). For each group it
	 * stores the earliest non-null delivery and quote dates under key_deliverdate and
	 * key_quotedate, or the maximum date and now when there are none.
	 */
	protected Map<String, Date> getSupValidTime(SrcCalcContext context) {
		
		Date quoteDate = TimeServiceHelper.now();
		Date deliverDate = SrcDateUtils.getMaxDate();
		DynamicObject[] rows = context.getPurlistObjs();

		Map<String, List<DynamicObject>> groupMap = null;
		if ("3".equals(context.getSumType())) { // 供应商+采购清单
			groupMap = Arrays.asList(rows).stream().filter(e -> e.getLong("supplier.id") > 0)
					.collect(Collectors.groupingBy(row -> row.getString("supplier.id") + "_" + row.getString("purlist.id")));
		} else if ("4".equals(context.getSumType())) { // 供应商+物料
			groupMap = Arrays.asList(rows).stream().filter(e -> e.getLong("supplier.id") > 0)
					.collect(Collectors.groupingBy(row -> row.getString("supplier.id") + "_" + row.getString("materialnane")));
		} else { // 供应商+包
			groupMap = Arrays.asList(rows).stream().filter(e -> e.getLong("supplier.id") > 0)
					.collect(Collectors.groupingBy(row -> row.getString("supplier.id")));
		}

		if( groupMap == null || groupMap.size() ==0)
			return Collections.emptyMap();
		
		Map<String, Date> resultMap = new HashMap<>(groupMap.size());
		for (Map.Entry<String, List<DynamicObject>> groupMapEntry : groupMap.entrySet()) {
			String key = groupMapEntry.getKey();
			List<DynamicObject> list = groupMapEntry.getValue();
			Optional<DynamicObject> deliverDateObj = list.stream().filter(row -> Objects.nonNull(row.getDate("deliverdate")))
					.min(Comparator.comparing(row -> row.getDate("deliverdate")));
			if (deliverDateObj.isPresent()) {
				resultMap.put(key + '_' + "deliverdate", deliverDateObj.get().getDate("deliverdate"));
			} else {
				resultMap.put(key + '_' + "deliverdate", deliverDate);
			}
			Optional<DynamicObject> quoteDateObj = list.stream().filter(row -> Objects.nonNull(row.getDate("quotedate")))
					.min(Comparator.comparing(row -> row.getDate("quotedate")));
			if (quoteDateObj.isPresent()) {
				resultMap.put(key + '_' + "quotedate", quoteDateObj.get().getDate("quotedate"));
			} else {
				resultMap.put(key + '_' + "quotedate", quoteDate);
			}
		}

		return resultMap;
	}
	
	private String getKey(SrcCalcContext context, DynamicObject assessObj) {

		// For sum type 3, purlist_id is translated through the entry-id map so the key matches the
		// list ids that getSupValidTime used.
		String key = assessObj.getString("supplier_id");
		
		// 供应商+采购清单
		if ("3".equals(context.getSumType())) { 
			long purlist_id = assessObj.getLong("purlist_id");
			purlist_id = (Long) context.getEntryid_PurlistidMap().get(purlist_id);
			key = key + '_' +String.valueOf(purlist_id);
		} else if ("4".equals(context.getSumType())) { // 供应商+物料
			key = key + '_' + assessObj.getString("materialname");
		}
		return key;
	}
	
	private Date getDate(Map<String, Date> dateMap, String key, String field, Date defaultDate) {
		
		// For example, key 1001 and field quotedate looks up 1001_quotedate; a missing entry gives
		// the default.
		Object dateObj = dateMap.get(key + '_' + field);
		if(null == dateObj)
			return defaultDate;
		else return (Date)dateObj;
	}
}
