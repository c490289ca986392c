/*
 * Ranks one group's assessment rows and gives each a recommendation result, then adds the group's
 * rows to the context's accumulated lists. rankAndRecommend sorts the rows, either randomly or by
 * value and time, and walks them in that order. Rows for over-threshold suppliers, suppliers
 * outside the tender set, suppliers that failed qualification, or present lines get rank 0 and a
 * fixed result. Every other row gets the next rank, banded by the winner, alternate and train
 * quantities from getSupplierQty. getCurrSupplierSet and getCurrGKey pick the current group's
 * supplier set out of the context maps using the context's current group key, so that key must be
 * set before process runs.
 */
package kd.scm.src.common.calc.rank;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.ResultStatusEnums;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.calc.SrcCalcContext;
import kd.scm.src.common.calc.SrcCalcHelper;

public class SrcRankCalcRecommend implements ISrcRankCoreCalc {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcCalcContext context) {
		rankAndRecommend(context);
	}

	/**
	 * 排名并进行供应商推荐
	 * 
	 * @param context
	 */
	protected void rankAndRecommend(SrcCalcContext context) {
		// Rank calc type "4" sorts the rows randomly; every other type orders them by value and
		// time, and ranks are handed out in that order.
		DynamicObject[] assessArray = null;

		if ("4".equals(context.getRankCalcType())) {
			assessArray = SrcCalcHelper.sortByRandom(context);
		} else {
			assessArray = SrcCalcHelper.sortByValueAndTime(context);
		}

		boolean isAllowZeroPrice = PdsCommonUtils.object2Boolean(context.getCustomMap().get("isAllowZeroPrice"));
		int rank = 1; // 排名
		String presentResult = null;

		// Ranks and results are assigned only when at least one row has a positive sumscore, the
		// calc type is random, or zero prices are allowed. Otherwise the rows keep whatever rank
		// and result they had, but they are still added to the accumulated list below.
		if (Arrays.asList(assessArray).stream().anyMatch(e -> e.getBigDecimal("sumscore").compareTo(BigDecimal.ZERO) > 0)
				|| "4".equals(context.getRankCalcType()) || isAllowZeroPrice) {
			for (DynamicObject assessObj : assessArray) {
				// Quantities are resolved for each row because the winner, alternate and train
				// counts can differ with the row's key id.
				Map<String, Integer> supQtyMap= getSupplierQty(context,assessObj);
				
				// Over-threshold suppliers of the current group get rank 0 and are not
				// recommended; they do not use up a rank number.
				Set<Long> supplierSet = getCurrSupplierSet(context, context.getIsOverThresholdMap());

				if (supplierSet != null && supplierSet.size() > 0
						&& supplierSet.contains(assessObj.getLong("supplier_id"))) {
					assessObj.set("rank", 0);
					assessObj.set("result", ResultStatusEnums.NOTRECOMMEND.getValue());

				} else {
					// 判断供应商是否是打包人工商务评分的可以
					if (context.getTenderSupplierSet().size() > 0) {
						String pkg_supKey = null;
						if ("2".equals(context.getManageType()) && "2".equals(context.getSumType())) {
							pkg_supKey = String.valueOf(assessObj.getLong("package_id")) + '_'
								+ String.valueOf(assessObj.getLong("supplier_id"));
						} else {
							pkg_supKey = String.valueOf(String.valueOf(assessObj.getLong("supplier_id")));
						}
						if (!context.getTenderSupplierSet().contains(pkg_supKey)) {
							assessObj.set("rank", 0);
							assessObj.set("result", ResultStatusEnums.NOTRECOMMEND.getValue());
							continue;
						}
					}

					// Qualification failures are looked up for the current group only, and they
					// get their own result rather than not-recommended.
					Set<Long> noPassSupplierSet = getCurrSupplierSet(context, context.getNoPassSupplierMap());
					// 判断资格是否通过
					if (noPassSupplierSet != null && noPassSupplierSet.size() > 0
							&& noPassSupplierSet.contains(assessObj.getLong("supplier_id"))) {
						assessObj.set("rank", 0);
						assessObj.set("result", ResultStatusEnums.NOPASSAPTITUDE.getValue());
					} else {
						//判断是否是特价行
						boolean isPresent = "0".equals(context.getPresentRankType()) && context.getSumType().equals("3") && context.getPresentSet().contains(
								assessObj.getLong("purlist_id"));
						// A present line gets rank 0 and a result read from the flow config
						// parameter presentRankType2. The value is fetched on the first present
						// row and reused for the rest of the loop; a configured "0" becomes an
						// empty result.
						if (isPresent) {
							if (null == presentResult) {
								long sourceFlowId = SrmCommonUtil.getPkValue(context.getProjectObj().getDynamicObject("srctype"));
								presentResult = PdsCommonUtils.object2String(ExtParameterUtils.getExtParameterValueById("pds_flowconfig", sourceFlowId, "presentRankType2", "",
										SrmCommonUtil.getPkValue(context.getProjectObj())), "");
								if("0".equals(presentResult)) {
									presentResult = "";
								}
							}
							assessObj.set("rank", 0);
							assessObj.set("result", presentResult);
						}else {
							// Ranks fall into consecutive bands. With winner 1, alternate 2 and
							// train 1, rank 1 wins, ranks 2 and 3 are candidates, rank 4 is a
							// train bidder, and rank 5 onward loses.
							if (rank <= supQtyMap.get("winerqty")) {
								//入围数量为999999时，结果取自customMap中的result
								if(999999 == supQtyMap.get("winerqty")) {
									assessObj.set("result", context.getCustomMap().get("result"));
								}else {
								    assessObj.set("result", ResultStatusEnums.WIN.getValue()); // 中标供应商
								}
							} else if (rank <= supQtyMap.get("winerqty") + supQtyMap.get("alterqty")) {
								assessObj.set("result", ResultStatusEnums.CANDIDATE.getValue()); // 候选供应商
							}else if (rank <= supQtyMap.get("winerqty") + supQtyMap.get("alterqty") + supQtyMap.get("trainqty")) {
								assessObj.set("result", ResultStatusEnums.TRAIN.getValue()); // 陪标供应商
							} else {
								assessObj.set("result", ResultStatusEnums.LOSE.getValue()); // 未中标供应商
							}

							// Only rows that reach this branch use up a rank, so excluded rows
							// leave no gaps in the numbering.
							assessObj.set("rank", rank);
							rank++;
						}
					}
				}
			}
		}

		// Each later group is appended through a new ArrayList, because Arrays.asList returns a
		// fixed-size list that cannot be grown.
		if (context.getAllAssessList() == null) {
			context.setAllAssessList(Arrays.asList(assessArray));
		} else {
			List<DynamicObject> tempList = new ArrayList<>(context.getAllAssessList());
			tempList.addAll(Arrays.asList(assessArray));
			context.setAllAssessList(tempList);
		}

		// The per-group array and manual score list are cleared once they are copied; later steps
		// read the accumulated lists instead.
		context.setAssessArray(null);

		// Manual scores are accumulated the same way, by copying the list before appending.
		DynamicObject[] manualScoreArray = context.getManualScoreList().toArray(new DynamicObject[0]);
		if (context.getAllManualScoreList() == null) {
			context.setAllManualScoreList(Arrays.asList(manualScoreArray));
		} else {
			List<DynamicObject> tempList = new ArrayList<>(context.getAllManualScoreList());
			tempList.addAll(Arrays.asList(manualScoreArray));
			context.setAllManualScoreList(tempList);
		}

		context.setManualScoreList(null);
	}

	/**
	 * 获取当前标识的供应商
	 * 
	 * @return
	 */
	protected Set<Long> getCurrSupplierSet(SrcCalcContext context, Map<String, Set<Long>> supplierMap) {
		// Returns null, not an empty set, when the map is empty or has no entry for the current
		// group key; callers check for null and size before testing membership.
		if (CollectionUtils.isEmpty(supplierMap)) {
			return null;
		}

		Set<String> keySet = supplierMap.keySet();
		if (CollectionUtils.isEmpty(keySet)) {
			return null;
		}

		String key = getCurrGKey(context);

		if (keySet.contains(key)) {
			return supplierMap.get(key);
		}

		return null;
	}

	/**
	 * 获取当前基于分类字段的标识
	 * 
	 * @return
	 */
	protected String getCurrGKey(SrcCalcContext context) {
		// For sum type 3 the lookup key is the group key up to its last '|', so "A|B|C" becomes
		// "A|B"; other sum types use the group key as it is.
		switch (context.getSumType()) {
		case "3":
			int index = context.getCurrGKey().lastIndexOf('|');
			return context.getCurrGKey().substring(0, index);
		default:
			return context.getCurrGKey();
		}
	}

	private Map<String, Integer> getSupplierQty(SrcCalcContext context, DynamicObject assessObj) {
		// 获取中标供应商数量
		long keyId = 0L;
		// The lookup id comes from the ratio key field: the bill id for "project", otherwise that
		// field's _id column, e.g. "package" reads package_id. For "purlist" the id is then mapped
		// through the entry-to-list map when that map has entries.
		if (context.getRatioKeyField().equals("project")) {
			keyId = assessObj.getLong("billid");
		} else {
			keyId = assessObj.getLong(context.getRatioKeyField() + "_id");
		}
		if (context.getRatioKeyField().equals("purlist") && null != context.getEntryid_PurlistidMap()
				&& context.getEntryid_PurlistidMap().size() > 0) {
			keyId = context.getEntryid_PurlistidMap().get(keyId);
		}

		int winerQty = getSupplierQty(context.getWinerQtyMap(), keyId, context.getWinerQty());
		int alterQty = getSupplierQty(context.getAlterQtyMap(), keyId, context.getAlterQty());
		int trainQty = getSupplierQty(context.getTrainQtyMap(), keyId, context.getTrainQty());
		Map<String, Integer> supQtyMap = new HashMap<>(3);
		supQtyMap.put("winerqty", winerQty);
		supQtyMap.put("alterqty", alterQty);
		supQtyMap.put("trainqty", trainQty);
		return supQtyMap;
	}

	/**
	 * Falls back to the group-wide default when the map is missing or empty, the key id is 0, or
	 * the mapped count is null or 0, so a per-key count of 0 never overrides the default.
	 */
	private int getSupplierQty(Map<Long, Integer> qtyMap, long keyId, int defalutValue) {
		if (null == qtyMap || qtyMap.size() == 0 || keyId == 0) {
			return defalutValue;
		}

		if (null == qtyMap.get(keyId) || qtyMap.get(keyId) == 0) {
			return defalutValue;
		}

		return qtyMap.get(keyId);
	}
}
