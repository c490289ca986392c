/*
 * Marks suppliers that failed manual technical or business scoring, and only under sum type 3.
 * process first decides whether this plugin matches the project's source type and flow. It also
 * reads the two push-by-list flow flags, caching each as "1" or "0" on the global context so that
 * later groups skip these lookups. When either flag is on, it loads the failed supplier and list
 * pairs once and caches them too. rankAndRecommendUnPass then sets rank 0 and the
 * no-pass-qualification result on every matching accumulated assessment row.
 */
package kd.scm.src.common.calc.rank;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.ResultStatusEnums;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.calc.SrcCalcContext;
import kd.scm.src.common.calc.SrcCalcHelper;

/**
 * 排名计算 - 略过人工评分业务未通过供应商 排名
 */
public class SrcRankCalcRecommendUnPass implements ISrcRankCoreCalc {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcCalcContext context) {
		/* 人工评分业务未通过供应商 */
		String isRankCalcRecommendUnPass = context.getGlobalContext().getIsRankCalcRecommendUnPass();
		// null means the match has not been checked yet; the check runs once and its outcome is
		// stored as "1" or "0".
		if (null == isRankCalcRecommendUnPass) {
			isRankCalcRecommendUnPass = ExtFilterUtils.isMatchSourceTypeAndSourceFlow(SrcCalcHelper.convertContext(context), 
					this.getClass().getName(), ISrcRankCoreCalc.class.getSimpleName()) ? "1" : "0";
			context.getGlobalContext().setIsRankCalcRecommendUnPass(isRankCalcRecommendUnPass);
		}
		if ("1".equals(isRankCalcRecommendUnPass) && "3".equals(context.getSumType())) {

			long sourceFlowId = context.getProjectObj().getLong("srctype.id");
			// These flags are shared with SrcRankCalcTecScore through the global context, so
			// whichever step runs first does the flow config lookup.
			String isPushTecByPurlist = context.getGlobalContext().getIsPushTecByPurlist();
			if (null == isPushTecByPurlist) {
				isPushTecByPurlist = ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById("pds_flowconfig",
						sourceFlowId, "isPushTecScoreTaskByPurlist", Boolean.FALSE,
						SrmCommonUtil.getPkValue(context.getProjectObj()))) ? "1" : "0";
				context.getGlobalContext().setIsPushTecByPurlist(isPushTecByPurlist);
			}

			String isPushBizByPurlist = context.getGlobalContext().getIsPushBizByPurlist();
			if (null == isPushBizByPurlist) {
				isPushBizByPurlist = ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById("pds_flowconfig",
						sourceFlowId, "isPushBizScoreTaskByPurlist", Boolean.FALSE,
						SrmCommonUtil.getPkValue(context.getProjectObj()))) ? "1" : "0";
				context.getGlobalContext().setIsPushBizByPurlist(isPushBizByPurlist);
			}

		    if ("1".equals(isPushTecByPurlist) || "1".equals(isPushBizByPurlist)) {
		    	Set<String> unPassSuppliers = context.getGlobalContext().getUnPassSupplier();
				if (null == unPassSuppliers) {
					unPassSuppliers = getUnPassSupplier(context);
					context.getGlobalContext().setUnPassSupplier(unPassSuppliers);
				}

				// An empty set is cached as well, so the query does not repeat, but no rows are
				// changed.
				if (null != unPassSuppliers && unPassSuppliers.size() > 0) {
					rankAndRecommendUnPass(context, unPassSuppliers);
				}	    	
		    }	    	
	    }

	}

	/**
	 * 查找人工评分技术业务评分未通过供应商
	 * 
	 * @param context
	 * @return
	 */
	public Set<String> getUnPassSupplier(SrcCalcContext context) {
		QFilter qfilter = new QFilter("scoretask.project", "=", SrmCommonUtil.getPkValue(context.getProjectObj()));
		qfilter.and("isaptitude", "=", "2");// 1：通过，2：未通过
		qfilter.and("scoretask.purlist", ">", Integer.valueOf(0));

		String selectFields = "scoretask.supplier.id,scoretask.purlist.id";
		DynamicObjectCollection rows = QueryServiceHelper.query("src_bidassess_tec", selectFields, qfilter.toArray());

		return rows.stream().map(e -> e.getString("scoretask.supplier.id") + '_' + e.getString("scoretask.purlist.id")).collect(Collectors.toSet());
	}

	/**
	 * 人工评分业务评分未通过供应商排名并进行供应商推荐
	 * 
	 * @param context
	 */
	public void rankAndRecommendUnPass(SrcCalcContext context, Set<String> unPassSuppliers) {
		// Runs over the accumulated rows of every group handled so far, not only the current
		// group, and overwrites any rank or result set earlier; the remaining ranks are not
		// renumbered.
		for (DynamicObject assessObj : context.getAllAssessList()) {
			String supId_purlistId = PdsCommonUtils.buildString(assessObj.getLong("supplier_id"), "_", assessObj.getLong("purlist_id"));
			if (unPassSuppliers.contains(supId_purlistId)) {
				assessObj.set("rank", 0);
				assessObj.set("result", ResultStatusEnums.NOPASSAPTITUDE.getValue());
			}
		}
	}

}
