/*
 * Turns each rank entry's business amount into a business score, then builds one assessment row
 * per entry with technical, business, other and total scores. calcFinalScore walks the context's
 * rank value map and decodes supplier, package and purchase-list ids from each key. For each entry
 * it runs calcBizScore, then createManualScore, then createSystemScore, passing the current
 * amount, score and base amount through setters on the shared SrcCalcContext. Rows collect in two
 * lists that are stored back on the context, and fseq comes from the context index, which grows by
 * one per system row. Minimum, maximum, average and base values are read from the context, so they
 * must already be set.
 */
package kd.scm.src.common.calc.rank;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.entity.PdsObjectPools;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.bidopen.SrcBidOpenUtils;
import kd.scm.src.common.calc.SrcCalcContext;
import kd.scm.src.common.calc.SrcCalcHelper;

/**
 * 技术评分/商务评分/合计评分/基准值计算
 *
 */
public class SrcRankCalcFinalScore implements ISrcRankCoreCalc{
	
	private static final long serialVersionUID = 1L;
	
	@Override
	public void process(SrcCalcContext context) {
		calcFinalScore(context);
	}
	
	/**
	 * Builds one assessment row, and optionally one manual-score row, per rank key. The manual
	 * base-value flag is computed once and cached on the global context as "1" or "0"; null means
	 * it has not been decided yet.
	 */
	protected void calcFinalScore(SrcCalcContext context) {
		List<DynamicObject> assessList = new ArrayList<DynamicObject>(32);
		List<DynamicObject> manualScoreList = new ArrayList<DynamicObject>(32);
		Map<String, DynamicObject> baseValueMap = null;
		String isManualBidBaseValue = context.getGlobalContext().getIsManualBidBaseValue();
		if (null == isManualBidBaseValue) {
			isManualBidBaseValue = SrcBidOpenUtils.isManualBidBaseValue(context.getProjectObj(),
					context.getSchemeObj()) ? "1" : "0";
			context.getGlobalContext().setIsManualBidBaseValue(isManualBidBaseValue);
		}
		if ("1".equals(isManualBidBaseValue)) {
			// The pool key is projectId_src_bidassess_bizsum_basevalue. The pooled map is only
			// consulted for rank calc type 6 inside calcBizScore, and it stays null when manual
			// base values are off.
			String key = new StringBuilder().append(String.valueOf(PdsCommonUtils.object2Long(context.getProjectObj().getPkValue()))).append('_').append("src_bidassess_bizsum").append('_').append("basevalue").toString();
			baseValueMap = (Map<String, DynamicObject>)PdsObjectPools.getInstance(key);
		}
		for (String currRankKey : context.getRankValueMap().keySet()) {
			Map<String, Object> idMap = SrcCalcHelper.getRankObjectIdFromKey(context.getSumType(), currRankKey);
			long supplierId = PdsCommonUtils.object2Long(idMap.get("supplierid"));
			long packageId = PdsCommonUtils.object2Long(idMap.get("packageid"));
			long purlistId = PdsCommonUtils.object2Long(idMap.get("purlistid"));
			String materialname = PdsCommonUtils.object2String(idMap.get("materialnane"), "");
			// Keeps the purchase-list id taken from the key, because for sum type 3 purlistId is
			// replaced below by the entry id.
			long purlistId0 = purlistId;
			if (context.getSumType().equals("3")) {
				// For sum type 3 the supplier part of the key holds supplierId_entryId, so
				// "1001_2002" gives supplier 1001 and entry 2002. The entry-to-purchase-list
				// mapping is recorded on the context before purlistId is switched to the entry id.
				String[] splitKey = ((String) idMap.get("supplierid")).split("\\_");
				supplierId = PdsCommonUtils.object2Long(splitKey[0]);
				long entryId = PdsCommonUtils.object2Long(splitKey[1]);
				context.getEntryid_PurlistidMap().put(entryId, purlistId);
				purlistId = entryId;
			}
			context.setCurrBizAmount((BigDecimal) context.getRankValueMap().get(currRankKey));
			// The business score is reset to zero for each key so that a value from the previous
			// key never carries into rows where calcBizScore is skipped.
			context.setCurrBizScore(BigDecimal.ZERO);
			boolean isAllPresent = PdsCommonUtils.object2Boolean(context.getCustomMap().get("ispresent"));
			// Automatic scoring is skipped only for sum type 3 rows whose entry id is in the
			// present set while the ispresent flag is false. Such rows keep a score of zero unless
			// a manual score is stored.
			if (!(context.getSumType().equals("3") && context.getPresentSet().contains(purlistId) && !isAllPresent)) {
				calcBizScore(context, baseValueMap, supplierId, packageId, purlistId, purlistId0);
			}				
			// Manual scoring runs before the system row because a stored manual bizscore replaces
			// the current business score, and createSystemScore then weights that score.
			createManualScore(context, manualScoreList, supplierId, packageId, purlistId, materialname);
			createSystemScore(context, assessList, supplierId, packageId, purlistId, purlistId0, materialname);
		}
		context.setAssessList(assessList);
		context.setManualScoreList(manualScoreList);
	}
	
	/**
	 * Adds a manual-score row only when manual scoring is on and, if a tender supplier set exists,
	 * the supplier is in it (keyed package_supplier for manage type 2 with sum type 2). An
	 * existing record for the same bill, supplier, package and purchase list is reloaded, and its
	 * bizscore becomes the current business score. Otherwise a new record is filled with the
	 * computed score. In both cases bizamount is refreshed with the current amount.
	 */
	protected void createManualScore(SrcCalcContext context, List<DynamicObject> manualScoreList, long supplierId, long packageId, long purlistId, String materialname) {
		if (!context.isManualScore()) {
			return;
		}
		if (context.getTenderSupplierSet().size() > 0) {
			String pkg_supKey = null;
			if ("2".equals(context.getManageType()) && "2".equals(context.getSumType())) {
				pkg_supKey = String.valueOf(packageId) + '_' + String.valueOf(supplierId);
			} else {
				pkg_supKey = String.valueOf(String.valueOf(supplierId));
			}
			if (!context.getTenderSupplierSet().contains(pkg_supKey)) {
				return;
			}
		}
		QFilter bizScorefilters = new QFilter("billid", "=", context.getBillId())
				.and("supplier_id", "=", Long.valueOf(supplierId))
				.and("package_id", "=", Long.valueOf(packageId))
				.and("purlist_id", "=", Long.valueOf(purlistId));
		DynamicObject bizScoreobj = QueryServiceHelper.queryOne("src_manualscore_meta", "id", bizScorefilters.toArray());
		if (bizScoreobj != null) {
			bizScoreobj = BusinessDataServiceHelper.loadSingle(
					Long.valueOf(bizScoreobj.getLong("id")), "src_manualscore_meta");
			context.setCurrBizScore(bizScoreobj.getBigDecimal("bizscore"));
		} else {
			bizScoreobj = BusinessDataServiceHelper.newDynamicObject("src_manualscore_meta");
			bizScoreobj.set("billid", context.getBillId());
			bizScoreobj.set("parentid", context.getBillId());
			bizScoreobj.set("fseq", Integer.valueOf(context.getIndex()));
			bizScoreobj.set("supplier_id", Long.valueOf(supplierId));
			bizScoreobj.set("suppliertype", context.getSupTypeMap().get(String.valueOf(supplierId)));
			bizScoreobj.set("package_id", Long.valueOf(packageId));
			bizScoreobj.set("purlist_id", Long.valueOf(purlistId));
			bizScoreobj.set("bizscore", context.getCurrBizScore());
			bizScoreobj.set("materialname", materialname);
		}
		// Scale 6 with rounding mode 4 (half up), so 12.3456785 becomes 12.345679.
		bizScoreobj.set("bizamount", context.getCurrBizAmount().setScale(6, 4));
		manualScoreList.add(bizScoreobj);
	}
	
	/**
	 * Applies the ratio and limits to the current business score and fills a src_bidassess_biz row
	 * with amounts, statistics and scores. It then totals the technical, business and other
	 * scores. fseq uses the same index as the manual row for this key, and the index grows by one
	 * at the end.
	 */
	protected void createSystemScore(SrcCalcContext context, List<DynamicObject> assessList, long supplierId, long packageId, long purlistId, long purlistId0, String materialname) {
		BigDecimal bizScore = getFinalBizScore(context, context.getCurrBizScore());
		// Keeps the weighted automatic score, since bizScore may be replaced by the offline score
		// below.
		BigDecimal autoBizScore = bizScore;
		DynamicObject entryObj = BusinessDataServiceHelper.newDynamicObject(
				"src_bidassess_biz");
		entryObj.set("billid", context.getBillId());
		entryObj.set("parentid", context.getBillId());
		entryObj.set("fseq", Integer.valueOf(context.getIndex()));
		entryObj.set("supplier_id", Long.valueOf(supplierId));
		entryObj.set("suppliertype", context.getSupTypeMap().get(String.valueOf(supplierId)));
		entryObj.set("pkggroup", context.getPkgGroupId());
		entryObj.set("package_id", Long.valueOf(packageId));
		entryObj.set("purlist_id", Long.valueOf(purlistId));
		entryObj.set("purlistid0", Long.valueOf(purlistId0));
		entryObj.set("bizamount", context.getCurrBizAmount().setScale(6, 4));
		entryObj.set("minvalue", context.getMinValue().setScale(6, 4));
		entryObj.set("maxvalue", context.getMaxValue().setScale(6, 4));
		entryObj.set("avgvalue", context.getAvgValue().setScale(6, 4));
		entryObj.set("materialname", materialname);
		entryObj.set("basescore", context.getCurrBaseScore());
		entryObj.set("diffrate", context.getCurrDiffRate());
		entryObj.set("beta", context.getCurrBeta());
		entryObj.set("diffvalue", context.getCurrDiffValue());
		entryObj.set("calcscore", context.getCurrBizScore());
		BigDecimal currBaseAmount = context.getCurrBaseAmount();
		if (Objects.nonNull(currBaseAmount)) {
			entryObj.set("basevalue", currBaseAmount.setScale(6, 4));
		}
		entryObj.set("bizscore",bizScore);
		//获取当前详细行对应的技术、商务、其它评分数据   
		context.setSupplierId(supplierId);
		context.setPackageId(packageId);
		context.setPurlistId(purlistId);
		context.setPurlistId0(purlistId0);
		context.setMaterialname(materialname);
		// getTecAndBizAndOthScore builds its keys from the ids just set on the context, not from
		// the parameters.
		Map<String, BigDecimal> scoreMap = getTecAndBizAndOthScore(context);
		BigDecimal tecScore = scoreMap.get("tecscore");
		BigDecimal othScore = scoreMap.get("othscore");
		entryObj.set("tecscore", tecScore.setScale(6, 4));
		entryObj.set("othscore", othScore.setScale(6, 4));
		BigDecimal weightScore = BigDecimal.ZERO;
		// Score type 2 without manual scoring takes offline scores from the score maps. The
		// isautobizscore setting decides whether the business part is the offline score or the
		// weighted automatic one.
		if (context.getScoretype().equals("2") && !context.isManualScore()) {
			tecScore = (BigDecimal) scoreMap.get("tecscore");
			bizScore = (BigDecimal) scoreMap.get("bizscore");
			othScore = (BigDecimal) scoreMap.get("othscore");
			entryObj.set("tecscore", tecScore.setScale(6, 4));
			entryObj.set("othscore", othScore.setScale(6, 4));
			if (context.getCompareCfgObj().getBoolean("isautobizscore")) {
				entryObj.set("bizscore", autoBizScore.setScale(6, 4));
				weightScore = tecScore.add(autoBizScore).add(othScore);
			} else {
				entryObj.set("bizscore", bizScore.setScale(6, 4));
				weightScore = tecScore.add(bizScore).add(othScore);
			}
			// The all-zero warning is raised once per global context; the offline_noManualScore
			// marker stops it repeating for later rows.
			if ((weightScore.compareTo(BigDecimal.ZERO) == 0) && (null == context.getGlobalContext().getCustomMap().get("offline_noManualScore"))) {
				context.getGlobalContext().setMessage(
						ResManager.loadKDString("线下评分汇总表的评分全部为0。", "SrcRankCalcFinalScore_1", "scm-src-common", new Object[0]));
				context.getGlobalContext().getCustomMap().put("offline_noManualScore", "1");
			}
		} else if (context.isBizScore()) {
			BigDecimal newBizScore  = (BigDecimal) scoreMap.get("bizscore");
			entryObj.set("bizscore", newBizScore.setScale(6, 4));
			weightScore = tecScore.add(newBizScore).add(othScore);
		} else {
			// Otherwise the total uses the weighted, limited automatic score; for example, tec 40
			// + biz 30 + oth 10 gives a sumscore of 80.000000.
			weightScore = tecScore.add(bizScore).add(othScore);
		}
		entryObj.set("sumscore", weightScore.setScale(6, 4));
		//存在原评估数据时，沿用原有评分
		reSetBizAssessScore(context, entryObj);	
		assessList.add(entryObj);
		context.setIndex(context.getIndex() + 1);
	}

	/**
	 * Overwrites the four score fields with those of a prior assessment keyed
	 * supplier_package_purlist, leaving amounts and statistics as newly computed. For sum type 3
	 * the purlist part is the entry id. Nothing happens when the prior map is null or empty.
	 */
	private void reSetBizAssessScore(SrcCalcContext context, DynamicObject entryObj) {
		if(context.getPreBidAssessMap() == null || context.getPreBidAssessMap().size() <= 0) {
			return;
		}
		String key = String.valueOf(context.getSupplierId()) + '_' + String.valueOf(context.getPackageId()) + '_' + String.valueOf(context.getPurlistId());
		DynamicObject preObj = (DynamicObject) context.getPreBidAssessMap().get(key);
		if(null != preObj) {
			entryObj.set("tecscore", preObj.getBigDecimal("tecscore"));
			entryObj.set("bizscore", preObj.getBigDecimal("bizscore"));
			entryObj.set("othscore", preObj.getBigDecimal("othscore"));
			entryObj.set("sumscore", preObj.getBigDecimal("sumscore"));
		}
		
	}

	/**
	 * Computes the automatic business score only when business scoring is off or the comparison
	 * config enables isautobizscore; otherwise the current score is left as it was. The base
	 * amount depends on rank calc type: 1 and 4 use the minimum, 2 the maximum, 3 the average, 5
	 * the average base value, and 6 a value from SrcRankFacade.calcBidBaseScore. Any other type
	 * leaves the base at zero. SrcRankFacade.autoCalcBizSscore then reads the amount and base from
	 * the context.
	 */
	protected void calcBizScore(SrcCalcContext context, Map<String, DynamicObject> baseValueMap, long supplierId, long packageId, long purlistId, long purlistId0) {
		if ((!context.isBizScore()) || (context.getCompareCfgObj().getBoolean("isautobizscore"))) {
			BigDecimal baseAmount = BigDecimal.ZERO;
			switch(context.getRankCalcType()) {
			case "1":
			case "4":
				baseAmount = context.getMinValue();
			    break;
			case "2":
				baseAmount = context.getMaxValue();
				break;
			case "3":
				baseAmount = context.getAvgValue();
				break;
			case "5":
				baseAmount = context.getBaseValue();
				break;
			case "6":
				baseAmount = SrcRankFacade.calcBidBaseScore(context, context.getAvgValue(), baseValueMap, supplierId, 
						packageId, purlistId, purlistId0);
			    break;
			default:
				break;
			}
			context.setCurrBaseAmount(baseAmount);
			// For a zero or negative amount with the ispresent flag set, the base becomes one
			// unless the project's source type is one of the two scheme award types. The set of
			// those type ids is built once and cached on the global context.
			if (context.getCurrBizAmount().compareTo(BigDecimal.ZERO) <= 0) {
				long sourceTypeId = context.getProjectObj().getLong("sourcetype.id");
				Set<Long> sourceTypeIdSet = context.getGlobalContext().getSourceTypeIdSet();
				if (null == sourceTypeIdSet) {
					sourceTypeIdSet = SourceTypeEnums.getIds(new Long[] { 
							Long.valueOf(SourceTypeEnums.SCHEME_AWARD.getId()), 
							Long.valueOf(SourceTypeEnums.SCHEME_AWARD2.getId())});
					context.getGlobalContext().setSourceTypeIdSet(sourceTypeIdSet);
				}
				if (!(sourceTypeIdSet.contains(sourceTypeId)) && PdsCommonUtils.object2Boolean(context.getCustomMap().get("ispresent"))) {
					context.setCurrBaseAmount(BigDecimal.ONE);
				}
			}
			SrcRankFacade.autoCalcBizSscore(context);
		}
	}
	
	/**
	 * For rank calc types 1 to 6 the score is multiplied by the ratio and rounded half up to 6
	 * places. It is then capped at the maximum and raised to the minimum, each limit applying only
	 * when it is positive. For example, a score of 80 at ratio 0.4 gives 32.000000, and a maximum
	 * of 30 turns it into 30. Other types return the score unchanged.
	 */
	private BigDecimal getFinalBizScore(SrcCalcContext context, BigDecimal bizScore) {
		switch(context.getRankCalcType()) {
		case "1":
		case "2":
		case "3":
		case "4":
		case "5":
		case "6":
			BigDecimal finalBizScore = bizScore.multiply(getRatio_biz(context)).setScale(6, 4);
			if (context.getBizMaxScore().compareTo(BigDecimal.ZERO) > 0 && finalBizScore.compareTo(context.getBizMaxScore()) > 0) {
				finalBizScore = context.getBizMaxScore();
			}
			if (context.getBizMinScore().compareTo(BigDecimal.ZERO) > 0 && finalBizScore.compareTo(context.getBizMinScore()) < 0) {
				finalBizScore = context.getBizMinScore();
			}
		    return finalBizScore;
		default:
		    return bizScore; 
		}
	}
	
	/**
	 * The ratio is one when scoring by business ratio. For types 5 and 6 it is the business base
	 * score divided by 100, so 40 gives 0.4. In every other case it is the context's ratio_biz.
	 */
	private BigDecimal getRatio_biz(SrcCalcContext context) {
		return (context.isByBizRatio()) ? BigDecimal.ONE
				: ((context.getRankCalcType().equals("5") || (context.getRankCalcType().equals("6"))) 
				? context.getBizBaseScore().divide(BigDecimal.TEN).divide(BigDecimal.TEN) : context.getRatio_biz());
	}
	
	/**
	 * Collects technical and other scores by trying tecKey and then tecKey2 from
	 * SrcCalcHelper.getKeyMap. Business scores come from bizKey and bizKey2 for score type 2, or
	 * from getBizScoreMap otherwise. materialname is passed for both material arguments.
	 */
	private Map<String, BigDecimal> getTecAndBizAndOthScore(SrcCalcContext context) {
		Map<String, BigDecimal> resultMap = new HashMap<String, BigDecimal>(16);
		String supplierId = String.valueOf(context.getSupplierId());
		String packageId = String.valueOf(context.getPackageId());
		String purlistId = String.valueOf(context.getPurlistId());
		String purlistId0 = String.valueOf(context.getPurlistId0());		
		String materialname = context.getMaterialname();
		String materialname0 = context.getMaterialname();
		Map<String, String> keyMap = SrcCalcHelper.getKeyMap(context, supplierId, packageId, purlistId, purlistId0,
				materialname, materialname0);
		SrcCalcHelper.setResultMapScore(context.getTecScoreMap(), "tecscore", keyMap.get("tecKey"), resultMap);
		SrcCalcHelper.setResultMapScore(context.getTecScoreMap(), "tecscore", keyMap.get("tecKey2"), resultMap);
		SrcCalcHelper.setResultMapScore(context.getOthScoreMap(), "othscore", keyMap.get("tecKey"), resultMap);
		SrcCalcHelper.setResultMapScore(context.getOthScoreMap(), "othscore", keyMap.get("tecKey2"), resultMap);
		if (context.getScoretype().equals("2")) {
			SrcCalcHelper.setResultMapScore(context.getBizScoreMap(), "bizscore", keyMap.get("bizKey"), resultMap);
			SrcCalcHelper.setResultMapScore(context.getBizScoreMap(), "bizscore", keyMap.get("bizKey2"), resultMap);
		} else {
			getBizScoreMap(context, resultMap);
		}
		return resultMap;
	}
	
	/**
	 * Looks up the business score only when business scoring is on. The first key depends on sum
	 * type: supplier|project for 1, supplier|package for 2 and 4 (only with a positive id), and
	 * supplier|package|purlist for 3, plus a second key with the original purchase-list id. It
	 * then tries supplier|package|material, supplier|package and supplier alone, in that order.
	 * Keys left null by unmatched cases are passed on as they are.
	 */
	private void getBizScoreMap(SrcCalcContext context, Map<String, BigDecimal> resultMap) {
		if (!context.isBizScore()) {
			return;
		}
		String bizKey = null;
		String bizKey2 = null;
		switch(context.getSumType()) {
		case "1":
			if (context.getSupplierId() > 0) {
				bizKey = String.valueOf(context.getSupplierId()) + '|' + String.valueOf(context.getProjectObj().getPkValue());
			}
			break;
		case "2":
			if (context.getPackageId() > 0) {
				bizKey = String.valueOf(context.getSupplierId()) + '|' + String.valueOf(context.getPackageId());
			}
			break;
		case "3":
			bizKey = String.valueOf(context.getSupplierId()) + '|' + String.valueOf(context.getPackageId()) + '|'
					+ String.valueOf(context.getPurlistId());
			bizKey2 = String.valueOf(context.getSupplierId()) + '|' + String.valueOf(context.getPackageId()) + '|'
					+ String.valueOf(context.getPurlistId0());
			break;
		case "4":
			if (context.getPackageId() > 0) {
				bizKey = String.valueOf(context.getSupplierId()) + '|' + String.valueOf(context.getPackageId());
			}					
			break;
		default:
			break;
		}
		SrcCalcHelper.setResultMapScore(context.getBizScoreMap(), "bizscore", bizKey, resultMap);
		SrcCalcHelper.setResultMapScore(context.getBizScoreMap(), "bizscore", bizKey2, resultMap);
		bizKey = String.valueOf(context.getSupplierId()) + '|' + String.valueOf(context.getPackageId()) + '|'
				+ String.valueOf(context.getMaterialname());
		SrcCalcHelper.setResultMapScore(context.getBizScoreMap(), "bizscore", bizKey, resultMap);
		bizKey = String.valueOf(context.getSupplierId()) + '|' + String.valueOf(context.getPackageId());
		SrcCalcHelper.setResultMapScore(context.getBizScoreMap(), "bizscore", bizKey, resultMap);
		bizKey = String.valueOf(context.getSupplierId());
		SrcCalcHelper.setResultMapScore(context.getBizScoreMap(), "bizscore", bizKey, resultMap);
	}
}
