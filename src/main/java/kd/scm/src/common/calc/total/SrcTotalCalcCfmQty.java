/*
 * Recomputes each procurement-list row's decision quantity (cfmqty) from its order ratio, then
 * fills the decision amounts price4 to price7. It runs once per global calculation context. Rows
 * are grouped by purlist.id, and each group's list quantity is spread by ratio. Any rounding
 * remainder goes to the last row with a positive ratio. One of three amount routines is then
 * chosen by the iscalcbyprice flag and the ratio type. Results are written onto the rows held by
 * the context, and nothing is saved here.
 */
package kd.scm.src.common.calc.total;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.calc.SrcCalcContext;
import kd.scm.src.common.calc.SrcCalcHelper;

public class SrcTotalCalcCfmQty implements ISrcTotalProcess {
	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcCalcContext context) {
		if (context.getPurlistObjs() == null) {
			return;
		}
		// The flag is keyed by this class's simple name in the shared custom map. It is set to "1"
		// only after a completed run, so later calls with the same global context skip the work.
		Object isProcessed = context.getGlobalContext().getCustomMap().get(SrcTotalCalcCfmQty.class.getSimpleName());
		if (null != isProcessed && isProcessed.toString().equals("1")) {
			return;
		}
		// 根据分配比例重新计算判标数量
		this.calcCfmQtyAndAmount(context);
		context.getGlobalContext().getCustomMap().put(SrcTotalCalcCfmQty.class.getSimpleName(), "1");
	}

	/**
	 * 重新计算判标数量
	 */
	public void calcCfmQtyAndAmount(SrcCalcContext context) {
		
		// The ratio type is loaded lazily from src_project_rule by bill id, defaults to "1" when
		// empty, and is cached on the context. The comparisons with "9" below need it to be
		// non-null.
		if (null == context.getRatioType()) {
			DynamicObject ratioRuleObj = BusinessDataServiceHelper.loadSingle(context.getBillId(),
					"src_project_rule");
			context.setRatioType(PdsCommonUtils.object2String(ratioRuleObj.get("ratiotype"), "1"));
		}
		boolean isChanged = PdsCommonUtils.object2Boolean(context.getGlobalContext().getCustomMap().get("ischanged"));
		// 按采购清单分组采购数据
		Map<String, List<DynamicObject>> purlistMap = Arrays.asList(context.getPurlistObjs()).stream()
				.collect(Collectors.groupingBy(e -> e.getString("purlist.id")));
		for (Map.Entry<String, List<DynamicObject>> entry : purlistMap.entrySet()) {
			List<DynamicObject> purlistObjs = entry.getValue();
			// 该采购清单的采购数量
			BigDecimal qty = purlistObjs.get(0).getBigDecimal("qty");

			DynamicObject unit = purlistObjs.get(0).getDynamicObject("unit");
			int scale = null != unit ? unit.getInt("precision") : 8;

			BigDecimal sumCfmQty = BigDecimal.ZERO;
			BigDecimal sumRatio = BigDecimal.ZERO;
			DynamicObject lastPurlistObj = null;
			for (DynamicObject purlistObj : purlistObjs) {
				// 无比例分配时，已录入的判标数量不做该计算
				if (context.getRatioType().equals("9") && purlistObj.getBigDecimal("cfmqty").compareTo(BigDecimal.ZERO) > 0) {
					continue;
				}
				BigDecimal ratio = purlistObj.getBigDecimal("orderratio");
				// 判标数量 = 数量 * 订货比例 / 100
				BigDecimal cfmQty = purlistObj.getBigDecimal("qty").multiply(ratio).divide(BigDecimal.TEN).divide(BigDecimal.TEN).setScale(scale,
						BigDecimal.ROUND_HALF_UP);
				purlistObj.set("cfmqty", cfmQty);
				sumCfmQty = sumCfmQty.add(cfmQty);
				sumRatio = sumRatio.add(ratio);
				if (ratio.compareTo(BigDecimal.ZERO) > 0) {
					lastPurlistObj = purlistObj;
				}
			}

			// 与判标数量的差值
			BigDecimal diffQty = qty.subtract(sumCfmQty);
			// 未变更且比例合计为100时，用差值调整最后一个比例大于0的行的判标数量，最小为0
			if (!isChanged && sumRatio.compareTo(BigDecimal.TEN.multiply(BigDecimal.TEN)) == 0 && diffQty.compareTo(BigDecimal.ZERO) != 0 && null != lastPurlistObj) {
				BigDecimal cfmQty = lastPurlistObj.getBigDecimal("cfmqty").add(diffQty).setScale(scale,
						BigDecimal.ROUND_HALF_UP);
				if (cfmQty.compareTo(BigDecimal.ZERO) < 0) {
					cfmQty = BigDecimal.ZERO;
				}
				lastPurlistObj.set("cfmqty", cfmQty);
			}
			
			// Pricing by unit price takes precedence. Otherwise ratio type "9" scales by the
			// quantity ratio and every other type by the order ratio.
			boolean isCalcByPrice = PdsCommonUtils
					.object2Boolean(context.getGlobalContext().getCustomMap().get("iscalcbyprice"));
			if (isCalcByPrice) {
				calcDecisionAmountByPrice(purlistObjs, context);
			} else if (context.getRatioType().equals("9")) {
				calcDecisionAmountByCfmQty(purlistObjs);
			} else {
				// 按照订货比例计算判标不含税金额、判标含税金额
				calcDecisionAmountByRatio(purlistObjs);
			}

		}
	}

	/**
	 * 按照订货比例计算判标金额
	 */
	private void calcDecisionAmountByRatio(List<DynamicObject> purlistObjs) {
		// price4 and price5 use the currency precision, while price6 and price7 use the
		// local-currency precision.
		for (DynamicObject purlistObj : purlistObjs) {
			int precision = SrcCalcHelper.getPrecision(purlistObj, "currency");
			int locPrecision = SrcCalcHelper.getPrecision(purlistObj, "loccurr");

			BigDecimal orderRatio = SrcCalcHelper.getOrderRatio(purlistObj);
			purlistObj.set("price4", orderRatio.multiply(purlistObj.getBigDecimal("amount")).setScale(precision,
					RoundingMode.HALF_UP));
			purlistObj.set("price5", orderRatio.multiply(purlistObj.getBigDecimal("taxamount")).setScale(precision,
					RoundingMode.HALF_UP));
			purlistObj.set("price6", orderRatio.multiply(purlistObj.getBigDecimal("locamount")).setScale(locPrecision,
					RoundingMode.HALF_UP));
			purlistObj.set("price7", orderRatio.multiply(purlistObj.getBigDecimal("loctaxamount"))
					.setScale(locPrecision, RoundingMode.HALF_UP));
		}
	}

	/**
	 * 按单价计算判标金额：无比例分配时取判标数量，否则取数量乘订货比例
	 */
	private void calcDecisionAmountByPrice(List<DynamicObject> purlistObjs, SrcCalcContext context) {
		
		// Ratio type "9" prices the stored cfmqty, and other types price qty times the order
		// ratio. Example: cfmqty 3, price 12.345 and precision 2 give 37.035, rounded half up to
		// 37.04.
		boolean isRatioNone = "9".equals(context.getRatioType());
		for (DynamicObject purlistObj : purlistObjs) {
			int precision = SrcCalcHelper.getPrecision(purlistObj, "currency");
			int locPrecision = SrcCalcHelper.getPrecision(purlistObj, "loccurr");

			BigDecimal price = purlistObj.getBigDecimal("price");
			BigDecimal taxPrice = purlistObj.getBigDecimal("taxprice");
			BigDecimal locPrice = purlistObj.getBigDecimal("locprice");
			BigDecimal locTaxPrice = purlistObj.getBigDecimal("loctaxprice");
			
			BigDecimal cfmAmount;
			BigDecimal cfmTaxAmount;
			BigDecimal cfmLocAmount;
			BigDecimal cfmLocTaxAmount;
			if(isRatioNone) {
				BigDecimal cfmQty = purlistObj.getBigDecimal("cfmqty");
				cfmAmount = cfmQty.multiply(price).setScale(precision, RoundingMode.HALF_UP);
				cfmTaxAmount = cfmQty.multiply(taxPrice).setScale(precision, RoundingMode.HALF_UP);
				cfmLocAmount = cfmQty.multiply(locPrice).setScale(locPrecision, RoundingMode.HALF_UP);
				cfmLocTaxAmount = cfmQty.multiply(locTaxPrice).setScale(locPrecision, RoundingMode.HALF_UP);
			} else {
				BigDecimal qty = purlistObj.getBigDecimal("qty");
				BigDecimal orderRatio = SrcCalcHelper.getOrderRatio(purlistObj);
				cfmAmount = qty.multiply(price).multiply(orderRatio).setScale(precision, RoundingMode.HALF_UP);
				cfmTaxAmount = qty.multiply(taxPrice).multiply(orderRatio).setScale(precision, RoundingMode.HALF_UP);
				cfmLocAmount = qty.multiply(locPrice).multiply(orderRatio).setScale(locPrecision, RoundingMode.HALF_UP);
				cfmLocTaxAmount = qty.multiply(locTaxPrice).multiply(orderRatio).setScale(locPrecision, RoundingMode.HALF_UP);
			}
			purlistObj.set("price4", cfmAmount);
			purlistObj.set("price5", cfmTaxAmount);
			purlistObj.set("price6", cfmLocAmount);
			purlistObj.set("price7", cfmLocTaxAmount);
		}
	}
	
	/**
	 * 按照判标数量计算判标金额
	 */
	private void calcDecisionAmountByCfmQty(List<DynamicObject> purlistObjs) {
		// Relies on the cfmqty values already set for this group, through
		// SrcCalcHelper.getQtyRatio.
		for (DynamicObject purlistObj : purlistObjs) {
			int precision = SrcCalcHelper.getPrecision(purlistObj, "currency");
			int locPrecision = SrcCalcHelper.getPrecision(purlistObj, "loccurr");

			BigDecimal qtyRatio = SrcCalcHelper.getQtyRatio(purlistObj);
			purlistObj.set("price4", qtyRatio.multiply(purlistObj.getBigDecimal("amount")).setScale(precision,
					RoundingMode.HALF_UP));
			purlistObj.set("price5", qtyRatio.multiply(purlistObj.getBigDecimal("taxamount")).setScale(precision,
					RoundingMode.HALF_UP));
			purlistObj.set("price6", qtyRatio.multiply(purlistObj.getBigDecimal("locamount")).setScale(locPrecision,
					RoundingMode.HALF_UP));
			purlistObj.set("price7", qtyRatio.multiply(purlistObj.getBigDecimal("loctaxamount"))
					.setScale(locPrecision, RoundingMode.HALF_UP));
		}
	}

}
