/*
 * Reads the comparison configuration and the package scheme, and turns them into the weights,
 * limits and base scores the ranking calculation later reads from the context. process runs four
 * setters in a fixed order. setBaseValue reads the business ratio that setIndexRatio has just
 * stored, so the ratios must be set first. Zero or out-of-range settings are replaced with
 * defaults rather than rejected.
 */
package kd.scm.src.common.calc.rank;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.calc.SrcCalcContext;

public class SrcRankInitCompareRule implements ISrcRankInit{
	private static final long serialVersionUID = 1L;
	
	@Override
	public void process(SrcCalcContext context) {
		// 指标比例
		setIndexRatio(context);
		// 取值供应商个数
		setWinerQty(context);
		// 基准分
		setBaseValue(context);
		// 其他参数
		setOtherParam(context);
	}
	
	/**
	 * 指标比例
	 * @param context
	 */
	protected void setIndexRatio(SrcCalcContext context) {
		// Each ratio is stored as a percentage and divided by 100, so 60 becomes 0.6. Dividing by
		// 100 always gives an exact result, so divide() without a scale does not throw.
		BigDecimal ratio_tec = context.getCompareCfgObj().getBigDecimal("ratio_tec");
		ratio_tec = ratio_tec.divide(BigDecimal.TEN.multiply(BigDecimal.TEN));
		context.setRatio_tec(ratio_tec);
		BigDecimal ratio_oth = context.getCompareCfgObj().getBigDecimal("ratio_oth");
		ratio_oth = ratio_oth.divide(BigDecimal.TEN.multiply(BigDecimal.TEN));
		context.setRatio_oth(ratio_oth);
		BigDecimal ratio_biz = context.getCompareCfgObj().getBigDecimal("ratio_biz");
		ratio_biz = ratio_biz.divide(BigDecimal.TEN.multiply(BigDecimal.TEN));
		// If the technical, other and business ratios sum to zero or less, the business ratio
		// becomes 1, so price alone carries the full weight.
		if (ratio_tec.add(ratio_oth).add(ratio_biz).compareTo(BigDecimal.ZERO) <= 0) {
			ratio_biz = BigDecimal.ONE;
		}
		context.setRatio_biz(ratio_biz);
	}
	
	// 取值供应商个数
	protected void setWinerQty(SrcCalcContext context) {
		int winerQty = context.getCompareCfgObj().getInt("winerqty");
		// A winner count of 0 means no limit and becomes 999999. Only in that case is the
		// configured "result" copied into the context's custom map, with "1" passed as the
		// fallback and "0" stored as null.
		if (0 == winerQty) {
			winerQty = 999999;
			String result = PdsCommonUtils.object2String(context.getCompareCfgObj().get("result"), "1");
			context.getCustomMap().put("result", "0".equals(result) ? null : result);	//将结果保存到custommap中
		}
		context.setWinerQty(winerQty);
		
		// 置换供应商个数
		int alterQty = context.getCompareCfgObj().getInt("alterqty");
		context.setAlterQty(alterQty);
	}
	
	// 业务基准分、最高分、最低分及其比例
	protected void setBaseValue(SrcCalcContext context) {
		BigDecimal bizBaseScoreRatio = BigDecimal.ZERO;
		BigDecimal bizMinScoreRatio = BigDecimal.ZERO;
		// Without a scheme object both ratios stay zero, and the checks below turn the base ratio
		// into 100.
		if (context.getSchemeObj() != null) {
			bizBaseScoreRatio = context.getSchemeObj().getBigDecimal("basescoreratio");
			bizMinScoreRatio = context.getSchemeObj().getBigDecimal("minscoreratio");
		}
		// The base ratio must lie in (0, 100]; anything else falls back to 100. A minimum ratio
		// above the base ratio is reset to 0.
		if (bizBaseScoreRatio.compareTo(BigDecimal.ZERO) <= 0 || bizBaseScoreRatio.compareTo(BigDecimal.TEN.multiply(BigDecimal.TEN)) > 0) {
			bizBaseScoreRatio = new BigDecimal("100");
		}
		if (bizMinScoreRatio.compareTo(bizBaseScoreRatio) > 0) {
			bizMinScoreRatio = BigDecimal.ZERO;
		}
		context.setBizBaseScoreRatio(bizBaseScoreRatio);
		context.setBizMinScoreRatio(bizMinScoreRatio);
		
		BigDecimal bizBaseScore = context.getCompareCfgObj().getBigDecimal("basescore");
		// A configured base score of zero or less is derived instead. With a business ratio of 0.6
		// and a base ratio of 100, the base score is 60.
		if (bizBaseScore.compareTo(BigDecimal.ZERO) <= 0) {
			bizBaseScore = context.getRatio_biz().multiply(context.getBizBaseScoreRatio());
		}
		context.setBizBaseScore(bizBaseScore);
		// The maximum business score is the business ratio times 100, e.g. 0.6 gives 60.
		BigDecimal bizMaxScore = context.getRatio_biz().multiply(BigDecimal.TEN).multiply(BigDecimal.TEN);
		context.setBizMaxScore(bizMaxScore);
		BigDecimal bizMinScore = context.getCompareCfgObj().getBigDecimal("minscore");
		// The minimum score is derived the same way. With a ratio of 0.6 and a minimum ratio of
		// 50, it is 30.
		if (bizMinScore.compareTo(BigDecimal.ZERO) <= 0) {
			bizMinScore = context.getRatio_biz().multiply(context.getBizMinScoreRatio());
		}
		context.setBizMinScore(bizMinScore);
	}
	
	protected void setOtherParam(SrcCalcContext context) {
		context.setIspkgscheme(context.getCompareCfgObj().getBoolean("ispkgscheme"));		//包件合并
		context.setManualScore(context.getCompareCfgObj().getBoolean("ismanualscore"));	//是否手工评分
		// The business-score switch is copied only for a real calculation; a temporary calculation
		// keeps whatever value the context already holds.
		if (!context.getGlobalContext().isTempCalculate()) {
			context.setBizScore(context.getCompareCfgObj().getBoolean("isbizscore"));
		}
		//得分类型
		DynamicObject bidOpenCfgObj = QueryServiceHelper.queryOne("src_bidopen_config", "scoretype", new QFilter[] { new QFilter("id", "=", context.getBillId()) });
		if (null != bidOpenCfgObj) {
			context.setScoretype(bidOpenCfgObj.getString("scoretype"));
		} else {
			context.setScoretype("1");
		}
	}
}
