/*
 * Prepares a ratio calculation for one bill. It totals the bill's project amounts, then creates or
 * updates the bill's decision-summary record with currency, budget and source type, and saves it.
 * It then reads that record back to set the calculation way and the grouping flags on the context.
 * The save in createDecisionsumObj comes first, so a newly created record is found when the
 * settings are read.
 */
package kd.scm.src.common.calc.ratio;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.src.common.calc.SrcCalcContext;

/**
 * 初始化计算方式
 *
 */
public class SrcRatioInitCalcWay implements ISrcRatioInit {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcCalcContext context) {
		List<Long> billIds = new ArrayList<>();
		billIds.add(context.getBillId());
		long currencyId = 0L;
		BigDecimal sumAmount = BigDecimal.ZERO;
		DynamicObjectCollection projectObjs = QueryServiceHelper.query("src_project_base", "currency.id,amount",
				new QFilter[] { new QFilter("id", "in", billIds) });
		if (projectObjs != null && projectObjs.size() > 0) {
			// The currency comes from the first matching row only, while the budget sums "amount"
			// over all rows; with no rows, currency stays 0 and the sum stays zero.
			currencyId = projectObjs.get(0).getLong("currency.id");
			sumAmount = projectObjs.stream().map(e -> e.getBigDecimal("amount")).reduce(BigDecimal.ZERO, (z1, z2) -> {
				return z1.add(z2);
			});
		}
		createDecisionsumObj(context, currencyId, sumAmount);
		setRatioCalcWay(context);
	}

	/**
	 * 获取或新建采购决策汇总单，并写入币别、预算金额和来源类型
	 * 
	 * @param context
	 */
	protected void createDecisionsumObj(SrcCalcContext context, long currencyId, BigDecimal sumAmount) {
		// Matches a record whose own id is the bill id or whose parentid holds the bill id as a
		// string.
		QFilter qFilter = new QFilter("id", "=", context.getBillId()).or("parentid", "=",
				String.valueOf(context.getBillId()));
		DynamicObject compObj = BusinessDataServiceHelper.loadSingle("src_decisionsum_sup",
				"id,currency,budgetamount,sourcetype", qFilter.toArray());
		// A new record starts with sumtype "1" and isprice true, and these are the values
		// setRatioCalcWay will read back.
		if (compObj == null) {// 如果采购决策汇总单不存在，则新建
			compObj = BusinessDataServiceHelper.newDynamicObject("src_decisionsum_sup");
			// 一些初始字段
			compObj.set("parentid", context.getBillId());
			compObj.set("entitykey", "src_decisionsum_sup");
			compObj.set("sumtype", "1");
			compObj.set("isprice", Boolean.TRUE);
		}
		// 设置币别和预算金额
		compObj.set("currency", currencyId);
		compObj.set("budgetamount", sumAmount);
		// 设置采购决策汇总单的来源类型
		compObj.set("sourcetype", context.getProjectObj().getDynamicObject("sourcetype"));
		SaveServiceHelper.save(new DynamicObject[] { compObj });// 数据保存
	}

	protected void setRatioCalcWay(SrcCalcContext context) {

		QFilter qfilter = new QFilter("id", "=", context.getBillId()).or("parentid", "=",
				String.valueOf(context.getBillId()));
		String selectFields = "id,sumtype,isproject,ispackage,iscategory,isprice,isallsupplier";
		DynamicObject configObj = QueryServiceHelper.queryOne("src_decisionsum_sup", selectFields, qfilter.toArray());
		if (configObj == null) {
			return;
		}
		String calcWay = configObj.getString("sumtype");
		// A blank or null sumtype falls back to calculation way "1".
		if (calcWay == null || "".equals(calcWay.trim())) {
			calcWay = "1";
		}
		context.setRatioCalcWay(calcWay);
		context.setAllSupplier(configObj.getBoolean("isallsupplier"));
		// These flags decide which dimensions SrcRatioGroupPurlist puts into its grouping keys.
		context.setIsproject(configObj.getBoolean("isproject"));
		context.setIspackage(configObj.getBoolean("ispackage"));
		context.setIscategory(configObj.getBoolean("iscategory"));
		context.setIsprice(configObj.getBoolean("isprice"));
		context.setCompBillId(configObj.getLong("id"));
	}

}
