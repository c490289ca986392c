/*
 * Loads the package scheme named by the context's package scheme id and copies its settings into
 * the calculation context, filling in defaults for blank or zero values. process stops early when
 * there is no scheme id or the scheme cannot be loaded. Otherwise it stores the scheme and two
 * flags in the global custom map, then calls the setters in a fixed order. setBaseScore reads the
 * rank type that setRankType stores, and setTenderSupplierSet reads the sum type that setSumType
 * stores, so reordering these calls changes the results. The business ratio and base-score ratio
 * read in setBaseScore are taken from the context as they stand when it runs.
 */
package kd.scm.src.common.calc.rank;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.src.common.calc.SrcCalcContext;
import kd.scm.src.common.calc.SrcCalcHelper;
import kd.sdk.annotation.SdkPublic;

/**
 * 包件方案初始化类，加载包件方案并将计算时所需的方案参数及投标供应商信息填充到计算上下文中
 */
@SdkPublic
public class SrcRankInitScheme implements ISrcRankInit{
	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcCalcContext context) {
		long schemeId = context.getPkgSchemeId();
		// A scheme id of 0 means no package scheme, and the context is left untouched.
		if (schemeId == 0) {
			return ;
		}
		// 加载方案对象
		DynamicObject schemeObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(context.getPkgSchemeId()),
				"src_pattern");
		if (schemeObj == null) {
			return ;
		}
		context.setSchemeObj(schemeObj);
		// These two flags go into the global custom map, where they are visible beyond this
		// context, in addition to being kept on the scheme object.
		context.getGlobalContext().getCustomMap().put("isbydecision", schemeObj.getBoolean("isbydecision"));
		context.getGlobalContext().getCustomMap().put("iscalcbyprice", schemeObj.getBoolean("iscalcbyprice"));
		// 设置自定义得分公式
		setScoreFormula(context, schemeObj);
		// 设置价格汇总方式
		setSumType(context, schemeObj);
		// 设置排名取值方式
		setRankType(context, schemeObj);
		// 报价基准分取值方式
		setBaseScore(context, schemeObj);
		// 报价取值价格字段
		setValueField(context, schemeObj);
		// 设置报价计算平均类型
		setAvgType(context, schemeObj);
		// 设置报价分录比例和二次评标分录权重
		setRatioAndWright(context, schemeObj);
		
		// 设置投标清单供应商清单
		setTenderSupplierSet(context);
		
		// 初始化低价与价格相差比例类型.
		SrcCalcHelper.setPriceDiffField(context, schemeObj.getString("basefield"), schemeObj.getString("actualfield"),
				context.getProjectObj().getString("decisiontype"), context.getProjectObj().getString("taxtype"));
	}
	
	
	/**
	 * 设置自定义得分公式
	 * @param context
	 * @param schemeObj
	 */
	protected void setScoreFormula(SrcCalcContext context, DynamicObject schemeObj) {
		if (Objects.nonNull(schemeObj)) {
			String scoreFormula = schemeObj.getString("scoreformula");
			// A blank formula becomes "1", and a score parameter of zero becomes 1.
			if (null == scoreFormula || scoreFormula.trim().length() == 0) {
				scoreFormula = "1";
			}
			context.setScoreFormula(scoreFormula);
			
			BigDecimal scorePara = schemeObj.getBigDecimal("scorepara");
			if (scorePara.compareTo(BigDecimal.ZERO) == 0) {
				scorePara = BigDecimal.ONE;
			}
			context.setScorePara(scorePara);
		}
	}
	
	// 价格汇总方式, 缺省为1
	protected void setSumType(SrcCalcContext context, DynamicObject schemeObj) {
		String sumType = null;
		if (schemeObj != null) {
			sumType = schemeObj.getString("sumtype");
		}
		// A missing or blank sum type defaults to "1", which other steps read as summing by
		// project.
		if (sumType == null || "".equals(sumType.trim())) {
			sumType = "1";
		}
		context.setSumType(sumType);
	}
	
	// 排名取值方式, 缺省为1
	protected void setRankType(SrcCalcContext context, DynamicObject schemeObj) {
		String rankType = null;
		if (schemeObj != null) {
			rankType = schemeObj.getString("ranktype");
		}
		if (rankType == null || "".equals(rankType.trim())) {
			rankType = "1";
		}
		context.setRankCalcType(rankType);
	}
	
	// 基准分取值方式, 1代表按基准分值，2代表按业务比例
	protected void setBaseScore(SrcCalcContext context, DynamicObject schemeObj) {
		// 基准分取值方式
		String basescoreType = (schemeObj != null) ? context.getSchemeObj().getString("basescoretype") : "";
		// 自定义得分方式
		String scoreformula = (schemeObj != null) ? context.getSchemeObj().getString("scoreformula") : "1";
		// When no base-score type is set, rank types "5" and "6" default to the business-ratio
		// type "2"; all others use "1".
		if (StringUtils.isBlank(basescoreType)) {	
			// 如果基准分取值方式为空, 排名取值方式为5或6时按业务比例计算
			if ("5".equals(context.getRankCalcType()) || "6".equals(context.getRankCalcType())) {
				basescoreType = "2";
			} else {
				basescoreType = "1";
			}
		}
		// 判断是否按业务比例计算
		if ("2".equals(basescoreType) || "3".equals(scoreformula)) {
			context.setByBizRatio(true);
		}
		
		// 基准分
		BigDecimal baseScore = (schemeObj != null) ? schemeObj.getBigDecimal("basescore") : BigDecimal.ZERO;
		// 基准分小于等于0时,默认为100
		if (baseScore.compareTo(BigDecimal.ZERO) <= 0) {
			baseScore = BigDecimal.TEN.multiply(BigDecimal.TEN);
		}
		// 若不是按业务比例计算, 且排名取值方式为5或6, 基准分要按照标准基准分*业务取值比例来
		if (!context.isByBizRatio() && 
				("5".equals(context.getRankCalcType()) || "6".equals(context.getRankCalcType()))) {
			// For rank types "5" and "6" outside business-ratio mode, the base score is scaled by
			// the base-score ratio as a percentage. A base of 100 with a ratio of 80 gives 80. The
			// base is left unscaled when no ratio has been set.
			baseScore = null != context.getBizBaseScoreRatio() ? baseScore.multiply(context.getBizBaseScoreRatio().divide(BigDecimal.TEN.multiply(BigDecimal.TEN))) : baseScore;
		}
		// The business ratio is held as a fraction, so 0.6 becomes 60 here.
		BigDecimal bizRatio = null == context.getRatio_biz() ? BigDecimal.ZERO : context.getRatio_biz().multiply(new BigDecimal("100"));
		// 按业务比例计算, 且业务比例>0时, 基准分由业务比例决定
		if (context.isByBizRatio() && bizRatio.compareTo(BigDecimal.ZERO) > 0) {
			context.setBaseScore(bizRatio);
		} else {
			context.setBaseScore(baseScore);
		}
	}
	
	// 报价取值价格字段
	protected void setValueField(SrcCalcContext context, DynamicObject schemeObj) {
		String valueField = null;
		if (schemeObj != null) {
			valueField = schemeObj.getString("valuefield");
			// The "larger than zero" flag is set only when a scheme exists; otherwise the context
			// keeps its current value.
			context.setLargeZero(schemeObj.getBoolean("islargezero")); // 赋值是否大于0
		}
		// A blank value field defaults to "amount".
		if (valueField == null || "".equals(valueField.trim())) {
			valueField = "amount";
		}
		context.setValueField(valueField);
	}

	// 报价计算平均类型, 缺省为1
	protected void setAvgType(SrcCalcContext context, DynamicObject schemeObj) {
		String avgType = null;
		if (schemeObj != null) {
			avgType = schemeObj.getString("avgtype");
		}
		if (avgType == null || "".equals(avgType.trim())) {
			avgType = "1";
		}
		context.setAvgType(avgType);
	}

	// 报价分录比例和二次评标分录权重
	protected void setRatioAndWright(SrcCalcContext context, DynamicObject schemeObj) {
		Map<String, BigDecimal> ratioMap = new HashMap<>(16);
		Map<String, BigDecimal> weightMap = new HashMap<>(16);
		if (Objects.nonNull(schemeObj)) {
			DynamicObjectCollection rows = schemeObj.getDynamicObjectCollection("entryentity");
			for (DynamicObject row : rows) {
				long packageId = row.getLong("package.id");
				long purlistId = row.getLong("purlist.id");
				BigDecimal ratio = row.getBigDecimal("ratio");
				// A zero ratio becomes 1 and is otherwise kept as entered. A zero weight becomes
				// 1, while any other weight is treated as a percentage, so 40 becomes 0.4.
				if (ratio.compareTo(BigDecimal.ZERO) == 0) {
					ratio = BigDecimal.ONE;
				}
				BigDecimal weight = row.getBigDecimal("weight");
				if (weight.compareTo(BigDecimal.ZERO) == 0) {
					weight = BigDecimal.ONE;
				} else {
					weight = weight.divide(BigDecimal.TEN).divide(BigDecimal.TEN);
				}
				
				// A row can register under both its package id and its purchase-list id. Keys are
				// plain id strings, so a later row with the same id overwrites an earlier one.
				if (packageId > 0) {
					ratioMap.put(String.valueOf(packageId), ratio);
					weightMap.put(String.valueOf(packageId), weight);
				}
				if (purlistId > 0) {
					ratioMap.put(String.valueOf(purlistId), ratio);
					weightMap.put(String.valueOf(purlistId), weight);
				}
			}
		}
		
		context.setRatioMap(ratioMap);
		context.setWeightMap(weightMap);
	}
	
	// 查询投标供应商清单
	protected void setTenderSupplierSet(SrcCalcContext context) {
		// 供应商清单
		QFilter supFilter = new QFilter("billid", "=", context.getBillId());
		// 开标单的投标供应商清单
		DynamicObjectCollection rows = QueryServiceHelper.query("src_bidopensupplier", "package.id,supplier.id", supFilter.toArray());
		// With no rows the tender supplier set is not assigned at all.
		if (rows.size() == 0) {
			return ;
		}
		// 初始化投标供应商清单
		Set<String> tenderSupplierSet = null;
		// 以包件汇总
		if ("2".equals(context.getManageType()) && "2".equals((context.getSumType()))) {
			tenderSupplierSet = rows.stream().map(e -> String.valueOf(e.getLong("package.id")) + '_'
					+ String.valueOf(e.getLong("supplier.id"))).collect(Collectors.toSet());
		} else {
			tenderSupplierSet = rows.stream().map(e -> String.valueOf(e.getLong("supplier.id"))).collect(Collectors.toSet());
		}
		context.setTenderSupplierSet(tenderSupplierSet);
	}
	
}
