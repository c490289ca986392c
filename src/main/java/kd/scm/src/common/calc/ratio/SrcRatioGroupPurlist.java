/*
 * Adds up each purchase-list row's amounts into two running totals kept on the calculation
 * context. One total is per supplier and grouping key, the other is per grouping key only. process
 * reads the context's two maps, or new ones when they are absent, and sends each row through
 * getGroupKey. getGroupKey builds both keys and fetches the row's amount map. setRatioValueMap and
 * setRatioGValueMap then add those amounts into their map, and both maps are written back to the
 * context. Which of project, package and category go into the keys depends on the context's
 * isproject, ispackage and iscategory flags.
 */
package kd.scm.src.common.calc.ratio;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.src.common.calc.SrcCalcContext;
import kd.scm.src.common.calc.SrcCalcHelper;

public class SrcRatioGroupPurlist implements ISrcRatioProcess {

	@Override
	public void process(SrcCalcContext context) {
		// With no purchase-list rows the method returns before the context's maps are read or
		// created, so they stay as they were, possibly null.
		if (context.getPurlistObjs() == null) {
			return;
		}
		Map<String, Map<String, BigDecimal>> ratioValueMap = context.getRatioValueMap();
		// A missing map is replaced here and stored on the context at the end, so later steps
		// always find non-null maps once any rows exist.
		if (ratioValueMap == null) {
			ratioValueMap = new HashMap<String, Map<String, BigDecimal>>(16);
		}
		Map<String, Map<String, BigDecimal>> ratioGValueMap = context.getRatioGValueMap();
		if (ratioGValueMap == null) {
			ratioGValueMap = new HashMap<String, Map<String, BigDecimal>>(16);
		}
		// Each row is counted twice: once under its supplier-specific key and once under its key
		// without the supplier.
		for (DynamicObject purlistObj : context.getPurlistObjs()) {
			Map<String, Object> resultMap = getGroupKey(context, purlistObj);
			setRatioValueMap(context, String.valueOf(resultMap.get("key")),
					(Map<String, BigDecimal>) resultMap.get("amount_map"), ratioValueMap);
			setRatioGValueMap(context, String.valueOf(resultMap.get("key_group")),
					(Map<String, BigDecimal>) resultMap.get("amount_map"), ratioGValueMap);
		}
		context.setRatioValueMap(ratioValueMap);
		context.setRatioGValueMap(ratioGValueMap);

	}

	/**
	 * Builds the keys from primary-key values, using "0" for a missing reference or a switched-off
	 * dimension; for example supplier 101, project 5 with isproject on, no package and category
	 * off give key "101|5|0|0" and key_group "5|0|0".
	 */
	protected Map<String, Object> getGroupKey(SrcCalcContext context, DynamicObject purlistObj) {
		DynamicObject supplierObj = purlistObj.getDynamicObject("supplier");
		DynamicObject projectObj = purlistObj.getDynamicObject("project");
		DynamicObject packageObj = purlistObj.getDynamicObject("package");
		DynamicObject categoryObj = purlistObj.getDynamicObject("category");

		String key1 = null;
		String key2 = null;
		String key3 = null;
		String key4 = null;
		// The supplier part ignores the context flags; it becomes "0" only when the row has no
		// supplier.
		if (supplierObj != null) {
			key1 = String.valueOf(SrmCommonUtil.getPkValue(supplierObj));
		} else {
			key1 = "0";
		}
		// A dimension whose flag is off collapses to "0", so rows that differ only in that
		// dimension land under the same key.
		if (projectObj != null && context.isIsproject()) {
			key2 = String.valueOf(SrmCommonUtil.getPkValue(projectObj));
		} else {
			key2 = "0";
		}
		if (packageObj != null && context.isIspackage()) {
			key3 = String.valueOf(SrmCommonUtil.getPkValue(packageObj));
		} else {
			key3 = "0";
		}
		if (categoryObj != null && context.isIscategory()) {
			key4 = String.valueOf(SrmCommonUtil.getPkValue(categoryObj));
		} else {
			key4 = "0";
		}
		Map<String, BigDecimal> amountMap = SrcCalcHelper.getRatioAmount(context, purlistObj);
		String key = key1 + "|" + key2 + "|" + key3 + "|" + key4;
		// Leaving out the supplier makes this key shared by all suppliers in the same
		// project/package/category group, so its totals span those suppliers.
		String key_group = key2 + "|" + key3 + "|" + key4;
		Map<String, Object> resultMap = new HashMap<String, Object>(4);
		resultMap.put("key", key);
		resultMap.put("key_group", key_group);
		resultMap.put("amount_map", amountMap);
		return resultMap;
	}

	/**
	 * Adds the row's nine amounts (including "result") into the entry for key, creating the entry
	 * on first use; rows from suppliers 101 and 102 in project 5 get separate entries here but one
	 * shared entry in the group map.
	 */
	protected void setRatioValueMap(SrcCalcContext context, String key, Map<String, BigDecimal> amountMap,
			Map<String, Map<String, BigDecimal>> ratioValueMap) {
		if (StringUtils.isBlank(key)) {
			return;
		}
		BigDecimal amount = amountMap.get("amount");
		BigDecimal taxAmount = amountMap.get("taxamount");
		BigDecimal locAmount = amountMap.get("locamount");// 本币不含税
		BigDecimal locTaxAmount = amountMap.get("loctaxamount");// 本币含税
		BigDecimal locAmount2 = amountMap.get("locamount2");// 本币不含税【最高限价】
		BigDecimal locTaxAmount2 = amountMap.get("loctaxamount2");// 本币含税【最高限价】
		BigDecimal result = amountMap.get("result");
		BigDecimal maxamount = amountMap.get("maxamount");
		BigDecimal maxtaxAmount = amountMap.get("maxtaxamount");

		Map<String, BigDecimal> tempMap = null;
		if (ratioValueMap != null) {
			tempMap = ratioValueMap.get(key);
		}
		// The first row for a key stores its values as they are; only later rows for the same key
		// go through the add branch.
		if (tempMap == null) {
			tempMap = new HashMap<String, BigDecimal>(16);
		} else {
			// Each amount must be non-null once a key repeats, because add is called on the row's
			// value and given the stored one.
			amount = amount.add(tempMap.get("amount"));
			taxAmount = taxAmount.add(tempMap.get("taxamount"));
			locAmount = locAmount.add(tempMap.get("locamount"));
			locTaxAmount = locTaxAmount.add(tempMap.get("loctaxamount"));
			locAmount2 = locAmount2.add(tempMap.get("locamount2"));// 本币不含税【最高限价】
			locTaxAmount2 = locTaxAmount2.add(tempMap.get("loctaxamount2"));// 本币含税【最高限价】
			result = result.add(tempMap.get("result"));
			maxamount = maxamount.add(tempMap.get("maxamount"));
			maxtaxAmount = maxtaxAmount.add(tempMap.get("maxtaxamount"));
		}
		tempMap.put("amount", amount);
		tempMap.put("taxamount", taxAmount);
		tempMap.put("locamount", locAmount);
		tempMap.put("loctaxamount", locTaxAmount);
		tempMap.put("locamount2", locAmount2);
		tempMap.put("loctaxamount2", locTaxAmount2);
		tempMap.put("result", result);
		tempMap.put("maxamount", maxamount);
		tempMap.put("maxtaxamount", maxtaxAmount);
		// With a null map the totals are computed but not kept; process never passes null.
		if (ratioValueMap != null) {
			ratioValueMap.put(key, tempMap);
		}
	}

	/**
	 * Same accumulation per key_group, but only eight amounts are kept: no "result" total is read
	 * or stored in the group map.
	 */
	protected void setRatioGValueMap(SrcCalcContext context, String key_group, Map<String, BigDecimal> amountMap,
			Map<String, Map<String, BigDecimal>> ratioGValueMap) {
		if (StringUtils.isBlank(key_group)) {
			return;
		}

		BigDecimal gAmount = amountMap.get("amount");
		BigDecimal gTaxAmount = amountMap.get("taxamount");
		BigDecimal glocAmount = amountMap.get("locamount");// 本币不含税
		BigDecimal glocTaxAmount = amountMap.get("loctaxamount");// 本币含税
		BigDecimal glocAmount2 = amountMap.get("locamount2");// 本币不含税【最高限价】
		BigDecimal glocTaxAmount2 = amountMap.get("loctaxamount2");// 本币含税【最高限价】
		BigDecimal gMaxAmount = amountMap.get("maxamount");
		BigDecimal gMaxTaxAmount = amountMap.get("maxtaxamount");
		Map<String, BigDecimal> gMap = null;
		if (ratioGValueMap != null) {
			gMap = ratioGValueMap.get(key_group);
		}

		if (gMap != null) {
			gAmount = gAmount.add(gMap.get("amount"));
			gTaxAmount = gTaxAmount.add(gMap.get("taxamount"));
			glocAmount = glocAmount.add(gMap.get("locamount"));
			glocTaxAmount = glocTaxAmount.add(gMap.get("loctaxamount"));
			glocAmount2 = glocAmount2.add(gMap.get("locamount2"));// 本币不含税【最高限价】
			glocTaxAmount2 = glocTaxAmount2.add(gMap.get("loctaxamount2"));// 本币含税【最高限价】
			gMaxAmount = gMaxAmount.add(gMap.get("maxamount"));
			gMaxTaxAmount = gMaxTaxAmount.add(gMap.get("maxtaxamount"));
		} else {
			gMap = new HashMap<String, BigDecimal>(16);
		}
		gMap.put("amount", gAmount);
		gMap.put("taxamount", gTaxAmount);
		gMap.put("locamount", glocAmount);
		gMap.put("loctaxamount", glocTaxAmount);
		gMap.put("locamount2", glocAmount2);
		gMap.put("loctaxamount2", glocTaxAmount2);
		gMap.put("maxamount", gMaxAmount);
		gMap.put("maxtaxamount", gMaxTaxAmount);
		if (ratioGValueMap != null) {
			ratioGValueMap.put(key_group, gMap);
		}
	}
}
