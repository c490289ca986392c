/*
 * Builds weighted average technical, other and business scores from the project's score tasks that
 * have bizstatus D, narrowed by the package filter when one is set. It first resolves the two
 * push-by-list flow flags, caching them on the global context as "1" or "0" and copying them to
 * the context as booleans. For each task it builds keys with SrcCalcHelper.getKeyMap, then adds
 * the sumscore to the score map for its index base type through sumScoreValue, with a separate
 * count map for each kind. Finally it passes each count map, score map and ratio to
 * averageScoreValue.
 */
package kd.scm.src.common.calc.rank;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.src.common.calc.SrcCalcContext;
import kd.scm.src.common.calc.SrcCalcHelper;

/**
 * 排名计算 -　计算技术标和商务标总分
 */
public class SrcRankCalcTecScore implements ISrcRankProcess {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcCalcContext context) {
		calcTecScoreAndOthScore(context);

	}

	/**
	 * 计算技术标和商务标的总分
	 * @param context
	 */
	protected void calcTecScoreAndOthScore(SrcCalcContext context) {
		QFilter qFilter = new QFilter("project.id", "=", context.getBillId());
		qFilter.and("bizstatus", "=", "D");

		if (context.getPackageFilter() != null) {
			qFilter.and(context.getPackageFilter());
		}
		// 查询所有评分任务
		DynamicObject[] rows = BusinessDataServiceHelper.load("src_scoretask", "supplier,suppliertype,package,purlist,indextype,sumscore", new QFilter[] { qFilter });
		// Without matching tasks the method returns before resolving the flags, so the context
		// flags are not set here.
		if (rows == null || rows.length == 0) {
			return;
		}
		
		long sourceFlowId = SrmCommonUtil.getPkValue(context.getProjectObj().getDynamicObject("srctype"));
		// Shared with SrcRankCalcRecommendUnPass through the global context, so whichever step
		// runs first does the flow config lookup.
		String isPushTecByPurlist = context.getGlobalContext().getIsPushTecByPurlist();
		if (null == isPushTecByPurlist) {
			isPushTecByPurlist = ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById(
					"pds_flowconfig", sourceFlowId, "isPushTecScoreTaskByPurlist",
					Boolean.FALSE, SrmCommonUtil.getPkValue(context.getProjectObj())))
					? "1" : "0";
			context.getGlobalContext().setIsPushTecByPurlist(isPushTecByPurlist);
		}
		context.setPushTecByPurlist("1".equals(isPushTecByPurlist));
		
		String isPushBizByPurlist = context.getGlobalContext().getIsPushBizByPurlist();
		if (null == isPushBizByPurlist) {
			isPushBizByPurlist = ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById(
					"pds_flowconfig", sourceFlowId, "isPushBizScoreTaskByPurlist",
					Boolean.FALSE, SrmCommonUtil.getPkValue(context.getProjectObj())))
					? "1" : "0";
			context.getGlobalContext().setIsPushBizByPurlist(isPushBizByPurlist);
		}
		context.setPushBizByPurlist("1".equals(isPushBizByPurlist));
		
		// Each kind keeps its own count map, so each average covers only tasks of that kind.
		Map<String, Integer> tecCountMap = new HashMap<>(8);
		Map<String, Integer> othCountMap = new HashMap<>(8);
		Map<String, Integer> bizCountMap = new HashMap<>(8);
		
		// 按类别（包括供应商、供应商类别、包、采购清单）分别计算平均分
		for (DynamicObject row : rows) {
			String supplierId = row.getString("supplier.id");
			String packageId = row.getString("package.id");
			String purlistId = row.getString("purlist.id");
			String purlistId0 = row.getString("purlist.purlist.id");
			String materialname = row.getString("purlist.materialnane");// 物料清单名称
			String materialname0 = row.getString("purlist.purlist.materialnane");// 采购清单物料名称
			// Keys are built from the supplier, package and list ids and the material names of
			// both the line and its parent list. Technical and other scores use the tecKey pair,
			// and business scores use the bizKey pair.
			Map<String, String> keyMap = SrcCalcHelper.getKeyMap(context,supplierId,packageId,purlistId,purlistId0,materialname,materialname0);
			String baseType = row.getDynamicObject("indextype").getString("basetype");
			BigDecimal sumScore = row.getBigDecimal("sumscore");
			// Tasks of any other base type add to no score map and no count.
			switch (baseType) {
				case "1"://技术指标
					SrcCalcHelper.sumScoreValue(context.getTecScoreMap(),
							tecCountMap, keyMap.get("tecKey"), keyMap.get("tecKey2"),
							sumScore);
					break;
				case "3":// 其他指标
					SrcCalcHelper.sumScoreValue(context.getOthScoreMap(),
							othCountMap, keyMap.get("tecKey"), keyMap.get("tecKey2"),
							sumScore);
					break;
				case "2":// 商务指标
					SrcCalcHelper.sumScoreValue(context.getBizScoreMap(),
							bizCountMap, keyMap.get("bizKey"), keyMap.get("bizKey2"),
							sumScore);
					break;
				default:
					break;
			}
		}
		// Averaging runs only after every task has been summed, so that each count is complete.
		SrcCalcHelper.averageScoreValue(tecCountMap,
				context.getTecScoreMap(), context.getRatio_tec());
		SrcCalcHelper.averageScoreValue(othCountMap,
				context.getOthScoreMap(), context.getRatio_oth());
		SrcCalcHelper.averageScoreValue(bizCountMap,
				context.getBizScoreMap(), context.getRatio_biz());
	}

}
