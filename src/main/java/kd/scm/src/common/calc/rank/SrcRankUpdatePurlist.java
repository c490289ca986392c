/*
 * Writes ranking results from the assessment rows back onto purchase-list rows when the context
 * asks for a purchase-list reset. Purchase-list rows are grouped by a key whose parts depend on
 * the sum type, and each assessment row finds its rows through the same key. Each matched row gets
 * its rank, system result, business amount, allocation clearing and factors. The touched rows
 * become the context's purchase list. The result field and the material/supplier check are applied
 * only when the extension filter matches.
 */
package kd.scm.src.common.calc.rank;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.pds.common.enums.QuoteTurnsEnums;
import kd.scm.pds.common.enums.ResultStatusEnums;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.src.common.calc.SrcCalcContext;
import kd.scm.src.common.calc.SrcCalcHelper;
import kd.scm.src.common.util.SrcPurListUtil;

/** 
 * @desc 更新清标结果到采购清单中
 */
public class SrcRankUpdatePurlist implements ISrcRankResult {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcCalcContext context) {

		// isUpdateResult only controls whether the result field is written and whether validation
		// runs; rank and amount are updated either way.
		if (context.isResetPurlist() && null != context.getPurlistObjs()) {
			// 匹配当前寻源类型和流程时，才回写评标结果字段
			boolean isUpdateResult = ExtFilterUtils.isMatchSourceTypeAndSourceFlow(SrcCalcHelper.convertContext(context),
					this.getClass().getName(), ISrcRankResult.class.getSimpleName());
			updatePurlistResult(context, isUpdateResult);
		}
	}

	/**
	 * 更新结果到采购清单中
	 * 
	 * @param context 组件上下文
	 * @param isUpdateResult 是否回写评标结果
	 */
	protected void updatePurlistResult(SrcCalcContext context, boolean isUpdateResult) {

		List<DynamicObject> objs = context.getAllAssessList();
		if (CollectionUtils.isEmpty(objs)) {
			return;
		}

		Map<String, List<DynamicObject>> purlistMap = groupPurlistMap(context);
		// For a confirm-price source type, updatePurlistEntryValue marks rows that are not awarded
		// as not recommended.
		boolean isConfirmPrice = SourceTypeEnums.getValues(SourceTypeEnums.CONFIRM_PRICE.getValue())
				.contains(context.getSourcetype());
		List<DynamicObject> purlistList = new ArrayList<>(16);
		
		for (DynamicObject obj : objs) {
			
			long projectId = obj.getLong("billid");
			long supplierId = obj.getLong("supplier_id");
			long packageId = obj.getLong("package_id");
			long purlistId = obj.getLong("purlist_id");
			String materialname = obj.getString("materialname");

			String currGroupKey = getGroupKey(context, projectId, supplierId, packageId, purlistId, materialname);
			
			// Assessment rows with no matching purchase-list group are skipped.
			List<DynamicObject> rows = purlistMap.get(currGroupKey);
			if (null == rows) {
				continue;
			}

			int rank = obj.getInt("rank");
			String result = obj.getString("result");
			BigDecimal bizAmount = obj.getBigDecimal("bizamount");
			
			for (DynamicObject row : rows) {
				updatePurlistEntryValue(context, rank, result, bizAmount, row, isUpdateResult, isConfirmPrice);
			}
			purlistList.addAll(rows);
		}
		
		if (isUpdateResult) { // 校验采购清单的物料名与供应商
			DynamicObjectCollection rows = new DynamicObjectCollection();
			rows.addAll(purlistList);
			SrcPurListUtil.validatorMaterialNaneSupplier(rows);
		}
		// The collected rows replace the context's purchase list, which the save step persists
		// when it runs.
		context.setPurlistList(purlistList);
	}

	/**
	 * 采购清单按照投标主体分组
	 */
	private Map<String, List<DynamicObject>> groupPurlistMap(SrcCalcContext context) {

		Map<String, List<DynamicObject>> purlistMap = new HashMap<>(8);
		for (DynamicObject purlist : context.getPurlistObjs()) {
			Long projectId = purlist.getLong("project.id");
			Long supplierId = purlist.getLong("supplier.id");
			Long packageId = purlist.getLong("package.id");
			Long purlistId = purlist.getLong("id");
			// Purchase-list rows read materialnane and assessment rows read materialname; for sum
			// type 4 the two values must be equal strings to match.
			String materialName = purlist.getString("materialnane");

			String groupKey = getGroupKey(context, projectId, supplierId, packageId, purlistId, materialName);
			
			List<DynamicObject> rows = purlistMap.get(groupKey);
			if (null == rows) {
				rows = new ArrayList<>();
			}
			rows.add(purlist);
			purlistMap.put(groupKey, rows);
		}
		return purlistMap;
	}

	private String getGroupKey(SrcCalcContext context, long projectId, long supplierId,
			long packageId, long purlistId, String materialname) {

		StringBuilder groupKey = new StringBuilder();
		// Type 1 keys by project and supplier, type 2 adds the package, type 3 adds the list id
		// and type 4 adds the material; for example, type 2 with project 1, supplier 5 and package
		// 9 gives 1_5_9. Any other sum type yields an empty key, so all rows share one group.
		switch (context.getSumType()) {
			case "1" : {
				groupKey.append(projectId).append('_').append(supplierId);
				break;
			}
			case "2" : {
				groupKey.append(projectId).append('_').append(supplierId).append('_').append(packageId);
				break;
			}
			case "3" : {
				groupKey.append(projectId).append('_').append(supplierId).append('_').append(packageId).append('_')
						.append(purlistId);
				break;
			}
			case "4": {
				groupKey.append(projectId).append('_').append(supplierId).append('_').append(packageId).append('_')
				.append(materialname);
				break;
			}
		}
		return groupKey.toString();
	}


	/**
	 * 更新采购清单的评标结果
	 * 
	 * @param context 组件上下文
	 * @param rank 排名
	 * @param result 评标结果
	 * @param bizAmount 商务金额
	 * @param row 采购清单行
	 * @param isUpdateResult 是否回写评标结果
	 * @param isPriceConfirm 是否价格确认
	 */
	protected void updatePurlistEntryValue(SrcCalcContext context, int rank, String result, BigDecimal bizAmount, DynamicObject row, boolean isUpdateResult, boolean isPriceConfirm) {

		// firstrank is set only in the first quote round, so later rounds leave it untouched.
		if (QuoteTurnsEnums.NEGOTIATE00.getValue().equals(row.getString("turns"))) {
			row.set("firstrank", rank);
		}
		
		// In a confirm-price run, a row that is not awarded loses its rank and becomes not
		// recommended. A result that is already non-blank is kept.
		if (isPriceConfirm && !row.getBoolean("award") ) {
			row.set("rank", null);
			row.set("sysresult", ResultStatusEnums.NOTRECOMMEND.getValue());
			row.set("bizamount", bizAmount);
			
			if (StringUtils.isBlank(row.getString("result"))) {
				row.set("result", ResultStatusEnums.NOTRECOMMEND.getValue());
			}
		} else if (null != result || !row.getBoolean("ispresent") || "2".equals(context.getPresentRankType())) {
			row.set("rank", rank);
			row.set("sysresult", result);
			row.set("bizamount", bizAmount);
			
			if (isUpdateResult && null != result) {
				row.set("result", result);
			} 
		} 
		// This test sees the result that may have just been written above.
		if(!context.getRatioResultSet().contains(row.getString("result"))) { // 评标结果不在分配结果集中时清空分配比例、数量和价格
    		row.set("orderratio", 0);
    		row.set("cfmqty", 0);
    		row.set("cfmbaseqty", 0);
    		row.set("price4", 0);
    		row.set("price5", 0);
    		row.set("price6", 0);
    		row.set("price7", 0);
    	}
		
		//包影响因子
		String packageKey = row.getString("package.id");
		// Package factors are applied only when the ratio is positive. The line-item check below
		// runs afterwards and replaces them when that line's weight is positive.
		if(packageKey != null && context.getRatioMap().get(packageKey) != null && ((BigDecimal)context.getRatioMap().get(packageKey)).compareTo(BigDecimal.ZERO) > 0) {
			row.set("ratio", context.getRatioMap().get(packageKey));
			row.set("weight", context.getWeightMap().get(packageKey));
		}
		
		//行项目影响因子
		String purlistKey = row.getString("purlist.id");
		if(purlistKey != null && context.getWeightMap().get(purlistKey) != null && ((BigDecimal)context.getWeightMap().get(purlistKey)).compareTo(BigDecimal.ZERO) > 0) {
			row.set("ratio", context.getRatioMap().get(purlistKey));
			row.set("weight", context.getWeightMap().get(purlistKey));
		}
	}
}
