/*
 * Writes local-amount totals and supplier IP details onto the project's bid assessment result rows
 * and saves them. process loads the result rows, the bid-open supplier IP rows and the project's
 * active list rows. Both kinds of row are grouped under the same key built from the context's sum
 * type. The list rows' locamount and loctaxamount are summed into the matching result row, and
 * supplierip and suppliercode are copied by supplier id. Package scheme info is fetched and reset
 * through SrcRankFacade before grouping.
 */
package kd.scm.src.common.calc.total;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.calc.SrcCalcContext;
import kd.scm.src.common.calc.rank.SrcRankFacade;

public class SrcTotalHandleSumAmount implements ISrcTotalResult {
	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcCalcContext context) {

		DynamicObject[] resultRows = this.getUpdateRows(context);
		Map<Long, DynamicObject> supplierIpMap = this.getSupplierIpMap(context);
		// 根据条件获取更新范围下所有采购清单行
		DynamicObjectCollection purlistRows = this.getPurlistRows(context);
		// With either set empty, the method returns before the package scheme reset and saves
		// nothing.
		if (resultRows.length == 0 || purlistRows.size() == 0) {
			return;
		}
		
		List<DynamicObject> rows = null;
		// 获取并重置分包方案信息
		SrcRankFacade.getPkgSchemeInfo(context);
		SrcRankFacade.resetPkgSchemeInfo(context);
		
		// 构建采购清单行Map
		Map<String, List<DynamicObject>> purlistMap = this.getPurlistMap(context, purlistRows);
		
		// 构建判标结果Map
		Map<String, DynamicObject> resultMap = this.getResultMap(context, resultRows);

		// Only the first result row per key is in resultMap, so duplicate rows get no totals or IP
		// details, yet every result row is saved. A key without list rows keeps its old totals. An
		// unknown sum type leaves both maps empty.
		for (Map.Entry<String, DynamicObject> entry : resultMap.entrySet()) {			
			String currkey = entry.getKey();
			DynamicObject resultRow = entry.getValue();
			// 获取判标结果行对应的采购清单行
			rows = purlistMap.get(currkey);
			// 计算合计并赋值
			if (null != rows && rows.size() > 0) {
				this.sumAmountAndSetValue(resultRow, rows);
			}
			updateSupplierIP(resultRow, supplierIpMap);
		}
		PdsCommonUtils.saveDynamicObjects(resultRows);
	}

	/**
	 *  更新供应商IP地址与编码字段
	 */
	private void updateSupplierIP(DynamicObject resultRow, Map<Long, DynamicObject> supplierIpMap) {
		long supplierId = resultRow.getLong("supplier.id");
		DynamicObject obj = supplierIpMap.get(supplierId);
		if (null != obj) {
			resultRow.set("supplierip", obj.getString("supplierip"));
			resultRow.set("suppliercode", obj.getString("suppliercode"));
		}
	}
	
	/**
	 *  投标合计（本位币金额、本位币税额）-赋值
	 */
	private void sumAmountAndSetValue(DynamicObject resultRow, List<DynamicObject> rows) {
		// Plain sums with no rescaling: list rows of 100.50 and 20.25 give a locamount of 120.75.
		BigDecimal locAmount = rows.stream().map(e -> e.getBigDecimal("locamount")).reduce(BigDecimal.ZERO,
				BigDecimal::add);
		BigDecimal locTaxAmount = rows.stream().map(e -> e.getBigDecimal("loctaxamount")).reduce(BigDecimal.ZERO,
				BigDecimal::add);

		resultRow.set("locamount", locAmount);
		resultRow.set("loctaxamount", locTaxAmount);
	}

	/**
	 * Loads full objects with all fields of src_bidassess_biz whose billid equals the project's
	 * primary key. process edits and saves these objects.
	 */
	private DynamicObject[] getUpdateRows(SrcCalcContext context) {
		String selectFields = DynamicObjectUtil.getSelectfields("src_bidassess_biz", false);
		QFilter qfilters = new QFilter("billid", "=", context.getProjectObj().getPkValue());
		return BusinessDataServiceHelper.load("src_bidassess_biz", selectFields, qfilters.toArray());
	}

	private DynamicObjectCollection getPurlistRows(SrcCalcContext context) {
		String selectFields = "id,suppliertype,supplier.id,package.id,purlist.id,locamount,loctaxamount,materialnane";
		// Unlike SrcTotalGetQFilter, there is no result-code or business-item condition, so every
		// active row of the project is summed.
		QFilter purlistFilter = new QFilter("project.id", "in", SrmCommonUtil.getPkValue(context.getProjectObj())).and(
				"isdiscarded", "=", "0")
				.and("entrystatus", "in",
						Arrays.asList(ProjectStatusEnums.OPENED.getValue(), ProjectStatusEnums.DECIDED.getValue(),
								ProjectStatusEnums.SIGNED.getValue()));
		return QueryServiceHelper.query("src_purlistf7", selectFields, purlistFilter.toArray());
	}

	private Map<Long, DynamicObject> getSupplierIpMap(SrcCalcContext context) {
		String selectFields = "suppliertype,supplier.id,supplierip,suppliercode";
		QFilter qfilters = new QFilter("billid", "=", context.getProjectObj().getPkValue());
		// Rows whose supplierip is a single space or null are excluded. The first remaining row
		// per supplier is used, and the empty map leaves updateSupplierIP doing nothing.
		qfilters.and("supplierip", "!=", ' ');
		qfilters.and("supplierip", "is not null", "");
		DynamicObjectCollection rows = QueryServiceHelper.query("src_bidopensupplier", selectFields,
				qfilters.toArray());
		if (rows.size() == 0) {
			return Collections.emptyMap();
		}
		return rows.stream().collect(Collectors.groupingBy(e -> e.getLong("supplier.id"),
				Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));
	}

	/**
	 * 按合计类型对采购清单行分组：整单、分组、行号、分组物料
	 */
	private Map<String, List<DynamicObject>> getPurlistMap(SrcCalcContext context,
			DynamicObjectCollection purlistRows) {
		// Keys join the supplier id and the group fields with '_'. For example, sum type "2" with
		// supplier 1001 and package 2002 gives "1001_2002". getResultMap must build the identical
		// string for a result row to find its list rows.
		Map<String, List<DynamicObject>> purlistMap = new HashMap<>(purlistRows.size());
		switch (context.getSumType()) {
		case "1":
			// 整单合计，厂商作为分组
			purlistMap = purlistRows.stream().collect(Collectors.groupingBy(e -> e.getString("supplier.id")));
			break;
		case "2":
			// 分组合计，厂商、分组作为分组
			purlistMap = purlistRows.stream().collect(Collectors
					.groupingBy(e -> e.getString("supplier.id") + '_' + e.getString("package.id")));
			break;
		case "3":
			// 行号合计，厂商、行号作为分组
			purlistMap = purlistRows.stream()
					.collect(Collectors.groupingBy(e -> e.getString("supplier.id") + '_' + e.getString("id")));
			break;
		case "4":
			// 分组物料合计，厂商、分组、物料作为分组
			purlistMap = purlistRows.stream().collect(Collectors.groupingBy(
					e -> e.getString("supplier.id") + '_' + e.getString("package.id") + '_' + e.getString("materialnane")));
			break;

		default:
			break;
		}
		return purlistMap;
	}
	
	/**
	 * 判标结果Map，key值与采购清单分组Key一致，方便取值
	 */
	private Map<String, DynamicObject> getResultMap(SrcCalcContext context, DynamicObject[] resultRows) {
		// Built per sum type like getPurlistMap, keeping the first result row per key through
		// collectingAndThen.
		Map<String, DynamicObject> resultMap = new HashMap<>(resultRows.length);
		switch (context.getSumType()) {
		case "1":
			// 整单合计，厂商作为分组
			resultMap = Arrays.asList(resultRows).stream().collect(Collectors.groupingBy(e -> e.getString("supplier.id"),
					Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));
			break;
		case "2":
			// 分组合计，厂商、分组作为分组
			resultMap = Arrays.asList(resultRows).stream()
					.collect(Collectors.groupingBy(
							e -> e.getString("supplier.id") + '_' + e.getString("package.id"),
							Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));
			break;
		case "3":
			// 行号合计，厂商、行号作为分组
			resultMap = Arrays.asList(resultRows).stream()
					.collect(Collectors.groupingBy(
							e -> e.getString("supplier.id") + '_' + e.getString("purlist.id"),
							Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));
			break;
		case "4":
			// 分组物料合计，厂商、分组、物料作为分组
			resultMap = Arrays.asList(resultRows).stream()
					.collect(Collectors.groupingBy(
							e -> e.getString("supplier.id") + '_' + e.getString("package.id") + '_' + e.getString("materialname"),
							Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));
			break;

		default:
			break;
		}
		return resultMap;
	}
}
