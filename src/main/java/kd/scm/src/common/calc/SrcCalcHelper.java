/*
 * Static helpers for a sourcing project's combined evaluation calculation. syntheticalCalculate
 * either hands the run to a task service named by a config number, or runs the rank, ratio and
 * total facades in that order on one shared SrcGlobalCalcContext. createContext builds the per-run
 * SrcCalcContext from the project, its currency and its exchange table, and the other helpers read
 * and fill that context. getRatioAmount turns one purchase-list row into awarded and maximum
 * amounts by decision amounts, confirmed quantity or order ratio. The key helpers join and split
 * pipe-separated supplier, package, purlist or material keys that index the score-summing maps.
 */
package kd.scm.src.common.calc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.BizLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.extfilter.ExtFilterContext;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SrcExchangeRateUtils;
import kd.scm.src.common.calc.rank.ISrcRankSorter;
import kd.scm.src.common.calc.rank.SrcRankFacade;
import kd.scm.src.common.calc.rank.SrcRankSortByValueAndTime;
import kd.scm.src.common.calc.ratio.SrcRatioFacade;
import kd.scm.src.common.calc.total.SrcTotalFacade;
import kd.scm.src.common.calc.verify.ISrcSynthCalcVerify;
import kd.scm.src.common.constant.SrcTaskConfigConstant;
import kd.scm.src.common.util.SrcTaskDataUtil;
import kd.sdk.annotation.SdkPublic;

/**
 * 综合计算帮助类。
 *
 */
@SdkPublic
public class SrcCalcHelper {
	
    /**
     * Written only when dispatchCalulateTask skips a dispatch.
     */
    private static Log log = LogFactory.getLog(SrcCalcHelper.class);
	/**
	 * 综合计算前置校验
	 * @param projectId
	 * @param globalContext
	 */
	public static void synthCalcVerify(long projectId, SrcGlobalCalcContext globalContext) {
		// This overload builds a fresh extension context with the project as its bill object; the
		// overload it calls loads the project again into projectObj.
		ExtPluginContext context = new ExtPluginContext();
		context.setBillObj(BusinessDataServiceHelper.loadSingle(projectId, "src_project"));
		synthCalcVerify(projectId, globalContext, context);
	}
	/**
	 * 综合计算前置校验
	 * @param projectId
	 * @param globalContext
	 * @param context
	 */
	public static void synthCalcVerify(long projectId, SrcGlobalCalcContext globalContext, ExtPluginContext context) {
		// getIsAllowSynthCalc acts as a cached verdict: 1 means allowed, 0 means refused, and only
		// a negative value runs the verify plugins, so a global context already checked is not
		// checked again.
		if (globalContext.getIsAllowSynthCalc() >= 0) {
			return;
		}
		context.setProjectId(projectId);
		DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(context.getProjectId(), "src_project");
		context.setProjectObj(projectObj);
		// The outcome is read back from the context's succeed flag and message once the
		// ISrcSynthCalcVerify plugins have run.
		ExtPluginFactory.executeExtplugin(ISrcSynthCalcVerify.class.getSimpleName(), context, true);
		if(context.isSucced()) {
			globalContext.setIsAllowSynthCalc(1);
		} else {
			// A refusal is recorded three ways (verdict 0, the "message" entry of the custom map,
			// and the context message with succeed false) so callers can read whichever they use.
			globalContext.setIsAllowSynthCalc(0);
			globalContext.getCustomMap().put("message", context.getMessage());
			globalContext.setMessage(context.getMessage());
			globalContext.setSucced(false);
		}
	}
	
	/**
	 * 评标综合计算入口
	 * 
	 * @param entityId
	 * @param projectId
	 */
	public static SrcGlobalCalcContext syntheticalCalculate(String entityId, long projectId) {
		return syntheticalCalculate(entityId, projectId, false);
	}

	/**
	 * Uses the default project-calculation config number; with isSyn false the run is dispatched
	 * whenever that config exists.
	 */
	public static SrcGlobalCalcContext syntheticalCalculate(String entityId, long projectId, boolean isSyn) {
		return syntheticalCalculate(entityId, SrcTaskConfigConstant.SRCPROJECTCALCULATE, projectId, isSyn);
	}

	public static SrcGlobalCalcContext syntheticalCalculate(String entityId, String configNumber, long projectId,
			boolean isSyn) {
		SrcGlobalCalcContext globalContext = new SrcGlobalCalcContext();
		// When no config object is found, the calculation runs inline even if isSyn is false.
		DynamicObject configObj = SrcTaskDataUtil.getTaskConfigObj(configNumber);
		if (!isSyn && null != configObj) {
			dispatchCalulateTask(entityId, projectId, configObj);
		} else {
			BizLog.log("### SrcCalcHelper syntheticalCalculate start.");
			//分值汇总
			SrcRankFacade.getInstance().calculate(entityId, projectId, globalContext, Boolean.TRUE);
			//比例法情况下，计算比例金额
			SrcRatioFacade.getInstance().calculate(entityId, projectId, globalContext, Boolean.FALSE);
			//计算总报价
			SrcTotalFacade.getInstance().calculate(entityId, projectId, globalContext, Boolean.FALSE);
		}
		// In the dispatch branch this context is new and holds no calculation results.
		return globalContext;
	}

	public static void dispatchCalulateTask(String entityId, long projectId, DynamicObject configObj) {
		// These three entries are the parameters handed to the task service; isRankCalculate is
		// always true on this path.
		Map<String, Object> params = new HashMap<String, Object>(8);
		params.put("entityKey", entityId);
		params.put("billId", projectId);
		params.put("isRankCalculate", true); // 默认计算评分项
		dispatchCalulateTask(entityId, projectId, params, configObj);
	}

	public static void dispatchCalulateTask(String entityId, long projectId, Map<String, Object> params,
			DynamicObject configObj) {
		// A null config does nothing at all, not even the inline calculation.
		if (configObj != null) {
			String configNumber = configObj.getString("number");
			// While SrcTaskDataUtil reports an unsuccessful task for this project and config
			// number, no further task is dispatched.
			if (SrcTaskDataUtil.isExisitsUnSuccessTask(projectId, configNumber)) {
				log.info("###has unSeccessTask,can't continue.");
				return;
			}
			SrcTaskDataUtil.dispatchService(configObj, entityId, projectId, params);
		}
	}


    /**
     * 上下文创建&初始化
     * @param entityName
     * @param billId
     * @return
     */
    public static SrcCalcContext createContext(String entityName, long billId, SrcGlobalCalcContext globalContext, boolean isResetPurlist) {
    	// The instance comes from the extension plugin factory under SrcCalcContext's simple name,
    	// so the factory decides which implementation is used.
    	SrcCalcContext context = getContextInstance();
    	// A null global context is replaced here, so later code can call getGlobalContext without
    	// a null check.
    	context.setGlobalContext(null == globalContext ? new SrcGlobalCalcContext() : globalContext);
    	context.setEntityName(entityName);
    	context.setBillId(billId);
    	DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(billId, "src_project");
        context.setProjectObj(projectObj);
        context.setResetPurlist(isResetPurlist);
        context.setSourcetype(projectObj.getString("sourcetype.number"));
        // Must run after setProjectObj, because it reads the project's currency and org.
        SetLocCurrencyAndExTableID(context);
        context.setIndex(1);
        context.setPackageFilter(null);//包的过滤信息
    	return context;
    }

    public static SrcCalcContext getContextInstance() {
    	return (SrcCalcContext)ExtPluginFactory.getInstance().getExtPluginInstanceSingle(SrcCalcContext.class.getSimpleName(), SrcCalcContext.class.getName());
    }
    /**
     * Same factory lookup as getContextInstance, keyed by SrcCalcLocalAmount's simple name.
     */
    public static SrcCalcLocalAmount getCalcLocalAmountInstance() {
		return (SrcCalcLocalAmount)ExtPluginFactory.getInstance().getExtPluginInstanceSingle(SrcCalcLocalAmount.class.getSimpleName(), SrcCalcLocalAmount.class.getName());
    }

    /**
     * 设置本位币及汇率表
     * @param context
     */
    public static void SetLocCurrencyAndExTableID(SrcCalcContext context) {
        // The local currency is the project's own currency; the exchange-rate table is chosen by
        // the project's org.
        context.setLocCurrencyId(context.getProjectObj().getLong("currency.id"));
        context.setExchangeTableID(SrcExchangeRateUtils.getRateTableIdByOrg(context.getProjectObj().getLong("org.id")));
    }

    /**
     * 根据寻源单主键获取项目主键
     * @param billIds 寻源单主键列表，项目主键追加到其中
     */
    public static void getAllProjectIds(List<Long> billIds) {
    	// The query runs on the ids passed in, then each returned entry row appends its project id
    	// to the same list, so afterwards it holds the original ids followed by one project id per
    	// row, repeats included.
    	DynamicObjectCollection projectObjs = QueryServiceHelper.query("src_decisionsum_pro", "entryentity.project.id", 
    			new QFilter[] {new QFilter("id", "in", billIds)});
    	for(DynamicObject projectObj : projectObjs) {
    		billIds.add(projectObj.getLong("entryentity.project.id"));
    	}
    }
    
    /**
     * Returns the first positive value in the map's iteration order; if none is positive it
     * returns the last value seen, and 0 for an empty map. Example: entries a=0, b=5, c=7 give 5;
     * a=0, b=-1 give -1.
     */
    public static long getFirstValue(Map<String, Long> map) {
    	long value = 0L;
    	for(Map.Entry<String, Long> entry : map.entrySet()) {
    		value = entry.getValue();
    		if(value > 0) {
    			break;
    		}
    	}
    	return value;
    }
    
    /**
     * An exact name match returns the existing temporary supplier's id; only when none exists is a
     * new audited, enabled record numbered by code rule and saved.
     */
    public static long getTmpSupplierId(String supplierName) {
    	QFilter qFilter = new QFilter("name", "=", supplierName);
    	DynamicObject tempObj = QueryServiceHelper.queryOne("src_supplier_tmp", "id", new QFilter[] { qFilter });
    	if(tempObj != null) {
    		return tempObj.getLong("id");
    	}
    	DynamicObject supObj = BusinessDataServiceHelper.newDynamicObject("src_supplier_tmp");
		// The primary key is set before numbering and saving, so getPkValue on the return line
		// yields the id assigned here.
		PdsCommonUtils.setPrimaryKey(supObj);
		String number = CodeRuleServiceHelper.getNumber("src_supplier_tmp", supObj, null);
		supObj.set("number", number);
		supObj.set("name", supplierName);
    	supObj.set("status", BillStatusEnum.AUDIT.getVal());
		supObj.set("enable", "1");
		supObj.set("creator", RequestContext.get().getCurrUserId());
		supObj.set("createtime", TimeServiceHelper.now());
		SaveServiceHelper.save(new DynamicObject[] {supObj});
		return (Long) supObj.getPkValue();
    }
    
    /**
     * The key must have at least four parts, supplier|project|package|category, each a long;
     * "11|22|33|44" gives supplierid 11, projectid 22, packageid 33, categoryid 44. Fewer parts or
     * a non-numeric part throws.
     */
    public static Map<String, Object> getRatioObjectIdFromKey(String key) {
    	Map<String, Object> resultMap = new HashMap<String, Object>(16);
    	String[] splitKey = key.split("\\|");
    	resultMap.put("supplierid", Long.parseLong(splitKey[0]));
    	resultMap.put("projectid", Long.parseLong(splitKey[1]));
    	resultMap.put("packageid", Long.parseLong(splitKey[2]));
    	resultMap.put("categoryid", Long.parseLong(splitKey[3]));
    	return resultMap;
    }
    
    /**
     * 根据评标结果，获取供应商项目ID对应的金额
     * @param context
     * @param purlistObj
     * @return
     */
    public static Map<String, BigDecimal> getRatioAmount(SrcCalcContext context, DynamicObject purlistObj) {
    	// All nine keys start at zero, so a null row or a row whose result is not in the ratio
    	// result set still returns every key, with result 0.
    	Map<String, BigDecimal> resultMap = new HashMap<>(16);
    	resultMap.put("amount", BigDecimal.ZERO);
    	resultMap.put("taxamount", BigDecimal.ZERO);
    	resultMap.put("locamount", BigDecimal.ZERO);
    	resultMap.put("loctaxamount", BigDecimal.ZERO);
    	resultMap.put("locamount2", BigDecimal.ZERO);
    	resultMap.put("loctaxamount2", BigDecimal.ZERO);
    	resultMap.put("result", BigDecimal.ZERO);
    	resultMap.put("maxamount", BigDecimal.ZERO);
    	resultMap.put("maxtaxamount", BigDecimal.ZERO);
    	if(purlistObj == null) {
    		return resultMap;
    	}
    	// The branch is chosen in order: the custom-map flag "isbydecision" wins, then ratio type
    	// "9" uses confirmed quantity, and anything else uses the order ratio.
    	boolean isByDecision = PdsCommonUtils.object2Boolean(context.getGlobalContext().getCustomMap().get("isbydecision"));
    	if(isByDecision) {
    		calcAmountByDecisionAmount(context, resultMap, purlistObj);
    	} else if(context.getRatioType().equals("9")) {
    		calcAmountByCfmQty(context, resultMap, purlistObj);
    	} else {
    		calcAmountByRatio(context, resultMap, purlistObj);
    	}
    	return resultMap;
    }
    
    /**
     * The base and actual field names are resolved only while basefield is null: the package
     * scheme (none when its id is 0) supplies them, and setPriceDiffField fills blanks from the
     * project's decision and tax types. The ratio is base divided by actual at 10 places
     * HALF_DOWN, 0 when actual is 0; base 120 and actual 100 give 1.2000000000.
     */
    private static BigDecimal getBaseRatio(SrcCalcContext context, DynamicObject purlistObj) {
    	if(null == context.getBasefield()) {
    		DynamicObject schemeObj = context.getPkgSchemeId() == 0L ? null : QueryServiceHelper.queryOne("src_pattern", 
    				"basefield,actualfield", new QFilter[] {new QFilter("id", "=", context.getPkgSchemeId())});
        	setPriceDiffField(context, null == schemeObj ? null : schemeObj.getString("basefield"), null == schemeObj ? null : schemeObj.getString("actualfield"),
        			context.getProjectObj().getString("decisiontype"), context.getProjectObj().getString("taxtype"));
    	}
    	BigDecimal baseValue = purlistObj.getBigDecimal(context.getBasefield());
    	BigDecimal actualValue = purlistObj.getBigDecimal(context.getActualfield());
    	BigDecimal baseRatio = BigDecimal.ONE;
		baseRatio = actualValue.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : baseValue.divide(actualValue, 10, RoundingMode.HALF_DOWN);
		return baseRatio;
    }
    
    /**
     * For a winning row the decided amounts price4 to price7 are copied unrounded; the max amounts
     * scale the decided local amounts by the base ratio at local precision, so price6 1000, ratio
     * 1.2 and precision 2 give maxamount 1200.00.
     */
    private static void calcAmountByDecisionAmount(SrcCalcContext context, Map<String, BigDecimal> resultMap, DynamicObject purlistObj) {
    	BigDecimal decisionAmount = purlistObj.getBigDecimal("price4");
		BigDecimal decisionTaxamount = purlistObj.getBigDecimal("price5");
		BigDecimal decisionLocAmount = purlistObj.getBigDecimal("price6");
		BigDecimal decisionLocTaxAmount = purlistObj.getBigDecimal("price7");
		BigDecimal locAmount = purlistObj.getBigDecimal("locamount");
		BigDecimal locTaxAmount = purlistObj.getBigDecimal("loctaxamount");
		BigDecimal baseRatio = getBaseRatio(context, purlistObj);
		int locPrecision = getPrecision(purlistObj, "loccurr");
		//根据订单上的评标结果，判断中标行。如果是中标行，按供应商金额折算中标行
		if(context.getRatioResultSet().contains(purlistObj.getString("result"))) {
			resultMap.put("amount", decisionAmount);
			resultMap.put("taxamount", decisionTaxamount);
			resultMap.put("locamount", decisionLocAmount);
			resultMap.put("loctaxamount", decisionLocTaxAmount);
			resultMap.put("maxamount", decisionLocAmount.multiply(baseRatio).setScale(locPrecision, RoundingMode.HALF_UP));
			resultMap.put("maxtaxamount", decisionLocTaxAmount.multiply(baseRatio).setScale(locPrecision, RoundingMode.HALF_UP));
			resultMap.put("result", BigDecimal.ONE);
		}
		// locamount2 and loctaxamount2 always carry the row's own unrounded local amounts, winning
		// or not.
		resultMap.put("locamount2", locAmount);
		resultMap.put("loctaxamount2", locTaxAmount);
    }
    
    /**
     * Winning amounts are scaled by cfmqty/qty; with qty 10, cfmqty 4, amount 500 and currency
     * precision 2, amount becomes 200.00. Amount and taxamount round to transaction-currency
     * precision, local amounts to local-currency precision.
     */
    private static void calcAmountByCfmQty(SrcCalcContext context, Map<String, BigDecimal> resultMap, DynamicObject purlistObj) {
    	BigDecimal ratio = getQtyRatio(purlistObj);
    	int precision = getPrecision(purlistObj, "currency");
		int locPrecision = getPrecision(purlistObj, "loccurr");
		BigDecimal baseRatio = getBaseRatio(context, purlistObj);
		//根据订单上的评标结果，判断中标行。如果是中标行，按供应商金额折算中标行
    	if(context.getRatioResultSet().contains(purlistObj.getString("result"))) {
    		resultMap.put("amount", ratio.multiply(purlistObj.getBigDecimal("amount")).setScale(precision, RoundingMode.HALF_UP));
    		resultMap.put("taxamount", ratio.multiply(purlistObj.getBigDecimal("taxamount")).setScale(precision, RoundingMode.HALF_UP));
    		resultMap.put("locamount",  ratio.multiply(purlistObj.getBigDecimal("locamount")).setScale(locPrecision, RoundingMode.HALF_UP));
    		resultMap.put("loctaxamount", ratio.multiply(purlistObj.getBigDecimal("loctaxamount")).setScale(locPrecision, RoundingMode.HALF_UP));
    		resultMap.put("result", BigDecimal.ONE);
    		resultMap.put("maxamount", ratio.multiply(purlistObj.getBigDecimal("locamount")).multiply(baseRatio).setScale(precision, RoundingMode.HALF_UP));
    		resultMap.put("maxtaxamount", ratio.multiply(purlistObj.getBigDecimal("loctaxamount")).multiply(baseRatio).setScale(precision, RoundingMode.HALF_UP));
    	}
    	resultMap.put("locamount2", purlistObj.getBigDecimal("locamount"));
    	resultMap.put("loctaxamount2", purlistObj.getBigDecimal("loctaxamount"));
    }
    
    private static void calcAmountByRatio(SrcCalcContext context, Map<String, BigDecimal> resultMap, DynamicObject purlistObj) {
    	// orderratio holds a percentage; dividing by ten twice is always exact, so no scale is
    	// needed and 30 becomes 0.3.
    	BigDecimal orderRatio = purlistObj.getBigDecimal("orderratio").divide(BigDecimal.TEN).divide(BigDecimal.TEN);
		BigDecimal amount = purlistObj.getBigDecimal("amount");
		BigDecimal taxamount = purlistObj.getBigDecimal("taxamount");
		BigDecimal locAmount = purlistObj.getBigDecimal("locamount");
		BigDecimal locTaxAmount = purlistObj.getBigDecimal("loctaxamount");
		int precision =  getPrecision(purlistObj, "currency");
		int locPrecision = getPrecision(purlistObj, "loccurr");
		BigDecimal baseRatio = getBaseRatio(context, purlistObj);
		//根据订单上的评标结果，判断中标行。如果是中标行，按供应商金额折算中标行
		if(context.getRatioResultSet().contains(purlistObj.getString("result"))) {
			// With orderratio 30, amount 1000 and precision 2 this gives 300.00; the max amounts
			// further multiply the local amounts by the base ratio.
			resultMap.put("amount", orderRatio.multiply(amount).setScale(precision, RoundingMode.HALF_UP));
			resultMap.put("taxamount", orderRatio.multiply(taxamount).setScale(precision, RoundingMode.HALF_UP));
			resultMap.put("locamount", orderRatio.multiply(locAmount).setScale(locPrecision, RoundingMode.HALF_UP));
			resultMap.put("loctaxamount", orderRatio.multiply(locTaxAmount).setScale(locPrecision, RoundingMode.HALF_UP));
			resultMap.put("result", BigDecimal.ONE);
			resultMap.put("maxamount", orderRatio.multiply(locAmount).multiply(baseRatio).setScale(precision, RoundingMode.HALF_UP));
			resultMap.put("maxtaxamount", orderRatio.multiply(locTaxAmount).multiply(baseRatio).setScale(precision, RoundingMode.HALF_UP));
		} 
		// Unlike the other two branches, this one rounds locamount2 and loctaxamount2 to
		// local-currency precision.
		resultMap.put("locamount2", locAmount.setScale(locPrecision, RoundingMode.HALF_UP));
		resultMap.put("loctaxamount2", locTaxAmount.setScale(locPrecision, RoundingMode.HALF_UP));
    }
    
    /**
	 * 获取指定业务金额字段的值
	 */
	public static BigDecimal getBizAmount(String valueField, DynamicObject purlistObj){
		// A null row or a blank field name gives zero without reading anything.
		BigDecimal bizamount =  BigDecimal.ZERO;
		if(purlistObj == null){
			return BigDecimal.ZERO;
		} else {
			if (valueField!=null && !"".equals(valueField.trim())){
    			try{
    				bizamount = purlistObj.getBigDecimal(valueField);
    				// A zero or negative value falls back to vieamount only when the project's
    				// source type is VIE or ELECTRONIC_AUCTION; other types keep the non-positive
    				// value.
    				if(bizamount.compareTo(BigDecimal.ZERO) <= 0){
    					String sourceType = purlistObj.getString("project.sourcetype.number");
    					if(SourceTypeEnums.getValues(new String[] {SourceTypeEnums.VIE.getValue(), SourceTypeEnums.ELECTRONIC_AUCTION.getValue()}).contains(sourceType)){
    						bizamount = purlistObj.getBigDecimal("vieamount");
    					}
    				}
    			} catch (Exception e){
    				//do nothing.
    			}
    			return bizamount;
			} else{
				return BigDecimal.ZERO;
			}
		}
	}
	
	public static DynamicObject[] sortByValueAndTime(SrcCalcContext context) {
		// The sorters are loaded once per global context, with SrcRankSortByValueAndTime as the
		// default implementation, and reused by later calls in the same run.
		List<ISrcCalculate> handlers = context.getGlobalContext().getRankSortByValueAndTimes();
		if(null == handlers) {
			handlers = ExtPluginFactory.getInstance().getExtPluginInstancesSingle(ISrcRankSorter.class.getSimpleName(), SrcRankSortByValueAndTime.class.getName());
			context.getGlobalContext().setRankSortByValueAndTimes(handlers);
		}
		// The handlers work on the context's assess array, and the method returns whatever array
		// the context holds after the last handler.
		DynamicObject[] array = context.getAssessList().toArray(new DynamicObject[] {});
		context.setAssessArray(array);
		for(ISrcCalculate handler : handlers) {
			handler.process(context);
		}
		return context.getAssessArray();
	}
	
	public static DynamicObject[] sortByRandom(SrcCalcContext context) {
		List<DynamicObject> objList = context.getAssessList();
		if(null == objList || objList.size() == 0) {
			return new DynamicObject[0];
		} else {
			// The context's own list is shuffled, so its order changes for later readers too; a
			// null or empty list gives an empty array.
			Collections.shuffle(objList);
			return objList.toArray(new DynamicObject[] {});
		}
	}
	
	/**
	 * Writes only when mapKey is missing or zero, so the first non-zero value stays. Example:
	 * resultMap a=0 and scoreMap s=8 set a to 8; a later call with s=9 leaves 8. A null valueKey,
	 * scoreMap or entry writes zero.
	 */
	public static void setResultMapScore(Map<String, BigDecimal> scoreMap, String mapKey, String valueKey, Map<String, BigDecimal> resultMap) {
		if(null == resultMap.get(mapKey) || resultMap.get(mapKey).compareTo(BigDecimal.ZERO) == 0) {
			resultMap.put(mapKey, null != valueKey && null != scoreMap &&null != scoreMap.get(valueKey) 
					? scoreMap.get(valueKey) : BigDecimal.ZERO);
		}
	}
	

    /**
     * sumType decides how many parts are read: "1" supplier, "2" supplier|package, "3" adds
     * purlist, "4" adds the material text under materialnane. Defaults are 0L and empty parts keep
     * them, so sumType "2" with "5|7" gives supplierid 5, packageid 7, purlistid 0.
     */
    public static Map<String, Object> getRankObjectIdFromKey(String sumType, String key) {
    	Map<String, Object> resultMap = new HashMap<String, Object>(16);
    	resultMap.put("supplierid", 0L);
    	resultMap.put("packageid", 0L);
    	resultMap.put("purlistid", 0L);
    	String[] splitKey = key.split("\\|");
    	switch (sumType) {
		case "1":
			if (splitKey[0] != null && splitKey[0].length() > 0) {
				resultMap.put("supplierid", Long.parseLong(splitKey[0]));
			}
			break;
		case "2":
			if (splitKey[0] != null && splitKey[0].length() > 0) {
				resultMap.put("supplierid", Long.parseLong(splitKey[0]));
			}
			if (splitKey[1] != null && splitKey[1].length() > 0) {
				resultMap.put("packageid", Long.parseLong(splitKey[1]));
			}
			break;
		case "3":
			if (splitKey[0] != null && splitKey[0].length() > 0) {
				resultMap.put("supplierid", splitKey[0]);
			}
			if (splitKey[1] != null && splitKey[1].length() > 0) {
				resultMap.put("packageid", Long.parseLong(splitKey[1]));
			}
			if (splitKey[2] != null && splitKey[2].length() > 0) {
				resultMap.put("purlistid", Long.parseLong(splitKey[2]));
			}
			break;
		case "4":
			if (splitKey[0] != null && splitKey[0].length() > 0) {
				resultMap.put("supplierid", Long.parseLong(splitKey[0]));
			}
			if (splitKey[1] != null && splitKey[1].length() > 0) {
				resultMap.put("packageid", Long.parseLong(splitKey[1]));
			}
			if (splitKey[2] != null && splitKey[2].length() > 0) {
				resultMap.put("materialnane", splitKey[2]);
			}
			break;
		default:
			break;
		}
    	return resultMap;
    }

	public static void executeCalcPlugin(String number, SrcCalcContext context, boolean isFailContinue) {
		// Handlers are those registered under the given number, with no default implementation
		// named.
		List<ISrcCalculate> handlers = ExtPluginFactory.getInstance().getExtPluginInstancesSingle(number, null);
		for(ISrcCalculate handler : handlers) {
			// With isFailContinue false, the succeed flag is checked before each handler, so once
			// one handler clears it every later handler is skipped.
			if(isFailContinue || context.isSucced()) {
				handler.process(context);
			}
		}
	}
	
	/**
	 * 获取指定精度
	 * @param purlistObj
	 * @param currField
	 * @return
	 */
	public static int getPrecision(DynamicObject purlistObj, String currField) {
		DynamicObject curr = purlistObj.getDynamicObject(currField);
		// An empty currency field yields precision 4.
		int precision = null == curr ? 4 : curr.getInt("amtprecision");
		return precision;
	}
	
	/**
	 * 获取订单比例值
	 * @param purlistObj
	 * @return
	 */
	public static BigDecimal getOrderRatio(DynamicObject purlistObj){
		BigDecimal orderRatio = purlistObj.getBigDecimal("orderratio");
		// Same percentage conversion as in calcAmountByRatio: 25 becomes 0.25.
		return orderRatio.divide(BigDecimal.TEN).divide(BigDecimal.TEN);
	}
	
	/**
	 * 获取确认数量比例
	 * @param purlistObj
	 * @return
	 */
	public static BigDecimal getQtyRatio(DynamicObject purlistObj) {
		BigDecimal qty = purlistObj.getBigDecimal("qty");
		BigDecimal cfmQty = purlistObj.getBigDecimal("cfmqty");
		// A zero or negative qty gives 1, keeping full amounts; otherwise cfmqty/qty at 10 places
		// HALF_DOWN, so 4 of 10 gives 0.4.
		if(qty.compareTo(BigDecimal.ZERO) > 0) {
			return cfmQty.divide(qty, 10, RoundingMode.HALF_DOWN);
		}
		return BigDecimal.ONE;
	}
	
	public static ExtFilterContext convertContext(SrcCalcContext context) {
		ExtFilterContext extContext = new ExtFilterContext();
		extContext.setProjectObj(context.getProjectObj());
		// Only the first bill object is carried over; none is set when the array is null or empty.
		if(null != context.getBillObjs() && context.getBillObjs().length > 0) {
			extContext.setBillObj(context.getBillObjs()[0]);
		} 
		return extContext;
	}
	
	/**
	 * 根据招标类型和税价类型，把价格类型设置到context中
	 * @param context
	 * @param basefield
	 * @param actualfield
	 * @param decisionType
	 * @param taxType
	 */
	public static void setPriceDiffField(SrcCalcContext context, String basefield, String actualfield, String decisionType, String taxType) {
		// Non-blank arguments are kept as given. A blank field is derived from decision type "2"
		// (amount fields, otherwise price fields) and tax type "2" (the field names without "tax",
		// otherwise the "tax" ones); decision "2" with tax "1" gives maxtaxamount and
		// loctaxamount.
		if(StringUtils.isBlank(basefield)) {
			if("2".equals(decisionType)) {
				//中标金额招标
				if("2".equals(taxType)) {
					basefield = "maxamount";
				} else {
					basefield = "maxtaxamount";
				}
			} else {
				//中标价格招标
				if("2".equals(taxType)) {
					basefield = "maxprice";
				} else {
					basefield = "maxtaxprice";
				}
			}
		}
		if(StringUtils.isBlank(actualfield)) {
			if("2".equals(decisionType)) {
				//中标金额招标
				if("2".equals(taxType)) {
					actualfield = "locamount";
				} else {
					actualfield = "loctaxamount";
				}
			} else {
				//中标价格招标
				if("2".equals(taxType)) {
					actualfield = "locprice";
				} else {
					actualfield = "loctaxprice";
				}
			}
		}
		context.setBasefield(basefield);
		context.setActualfield(actualfield);
	}
	
	public static void sumScoreValue(Map<String, BigDecimal> valueMap, Map<String, Integer> countMap, String valueKey, String valueKey2, BigDecimal sumScore) {
	  	//没有值，直接赋值
	  	if(null == valueMap.get(valueKey)) {
	  		valueMap.put(valueKey, sumScore);
	  		if(null != valueKey2 && !valueKey.equals(valueKey2)) {
	  			valueMap.put(valueKey2, sumScore);
	  		}
	  	} else {
	  		//已有值，则累加，并把计数+1
	  		valueMap.put(valueKey, sumScore.add(valueMap.get(valueKey)));
	  		countMap.put(valueKey, null == countMap.get(valueKey) ? 2 : countMap.get(valueKey)+1);
	  		if(null != valueKey2 && !valueKey.equals(valueKey2)) {
	  			valueMap.put(valueKey2, sumScore.add(valueMap.get(valueKey2)));
	  			countMap.put(valueKey2, null == countMap.get(valueKey2) ? 2 : countMap.get(valueKey2)+1);
	  		}
	  	}
	}
	
	public static void averageScoreValue(Map<String, Integer> countMap, Map<String, BigDecimal> valueMap, BigDecimal ratio) {
		// Only keys with a count, meaning two or more scores, whose sum exceeds ratio*100 are
		// divided by their count; with ratio 1, a sum of 170 over 2 becomes 85, while a sum of 90
		// over 2 stays 90.
		if( countMap.size() > 0 ) {
			for(Map.Entry<String, BigDecimal> entry : valueMap.entrySet()) {
				if(null != countMap.get(entry.getKey()) && entry.getValue().compareTo(ratio.multiply(BigDecimal.TEN).multiply(BigDecimal.TEN)) >0 ) {
					valueMap.put(entry.getKey(), entry.getValue().divide(BigDecimal.valueOf(countMap.get(entry.getKey())), 10, RoundingMode.HALF_DOWN));
				}
			}
		}
	}
	
	public static Map<String, String> getKeyMap(SrcCalcContext context,
			String supplierId, String packageId, String purlistId,
			String purlistId0, String materialname, String materialname0) {
		Map<String, String> keyMap = new HashMap<>(8);
		// The base key is supplierId alone, or supplierId|packageId when sumType is "2", "3" or
		// "4" and packageId is non-null.
		boolean flag = (context.getSumType().equals("2") || context.getSumType().equals("3") || context.getSumType().equals("4")) && packageId != null;
		String supId_pkgId = flag ? supplierId + "|" + packageId : supplierId ;
		String tecKey = supId_pkgId;
		String tecKey2 = supId_pkgId;
		String bizKey = supId_pkgId;
		String bizKey2 = supId_pkgId;
		if(context.isPushTecByPurlist()) {
			// Both purlist calls write the same valueKey and valueKey2 entries, which stay in the
			// returned map beside the four named keys.
			getKeyMapByPurlist(context, keyMap, supId_pkgId, purlistId, purlistId0, materialname, materialname0);
			tecKey= keyMap.get("valueKey");
			tecKey2= keyMap.get("valueKey2");
		}
		if(context.isPushBizByPurlist()) {
			getKeyMapByPurlist(context, keyMap, supId_pkgId, purlistId, purlistId0, materialname, materialname0);
			bizKey =keyMap.get("valueKey");
			bizKey2 =keyMap.get("valueKey2");
		}
		keyMap.put("tecKey", tecKey);
		keyMap.put("tecKey2", tecKey2);
		keyMap.put("bizKey", bizKey);
		keyMap.put("bizKey2", bizKey2);
		return keyMap;
	}
	
	private static void getKeyMapByPurlist(SrcCalcContext context,Map<String, String> keyMap,String supId_pkgId, String purlistId, String purlistId0, String materialname, String materialname0) {
		// With sumType "3", supplier 5, package 7, purlistId 9 and purlistId0 8, the keys are
		// "5|7|9" and "5|7|8"; "4" appends material names, and any other case keeps the base key.
		if(context.getSumType().equals("3") && null != purlistId) {
			keyMap.put("valueKey",supId_pkgId  + "|" + purlistId);
			keyMap.put("valueKey2",supId_pkgId  + "|" + purlistId0);
		}
		else if(context.getSumType().equals("4") && null != materialname) {
			keyMap.put("valueKey",supId_pkgId  + "|" + materialname);
			keyMap.put("valueKey2",supId_pkgId  + "|" + materialname0);
		}
		else {
			keyMap.put("valueKey",supId_pkgId);
			keyMap.put("valueKey2",supId_pkgId);
		}
		
	}
	
	public static void updateCurrValue(SrcCalcContext context, BigDecimal basescore, BigDecimal diffrate,
			BigDecimal beta, BigDecimal diffvalue) {
		// These values record the current base score, diff rate, beta and diff value on the
		// context for later calculation steps.
		context.setCurrBaseScore(basescore);
		context.setCurrDiffRate(diffrate);
		context.setCurrBeta(beta);
		context.setCurrDiffValue(diffvalue);
	}
	
	public static void getNoPassSupplierMap(SrcCalcContext context) {
		// Rows are read from the entity named by the custom-map entry "entityname", default
		// src_bidassess_tec, filtered to this project and isaptitude "2"; with no rows the map is
		// left untouched.
		String entityName = PdsCommonUtils.object2String(context.getCustomMap().get("entityname"), "src_bidassess_tec");
		QFilter qfilters = new QFilter("scoretask.project","=",SrmCommonUtil.getPkValue(context.getProjectObj()) );
		qfilters.and("isaptitude", "=", "2");
		String selectFields = "scoretask.project,scoretask.package,scoretask.suppliertype,scoretask.supplier";
		DynamicObjectCollection rows = QueryServiceHelper.query(entityName, selectFields, qfilters.toArray());
		if(null == rows || 0 == rows.size()) {
			return;
		}
		switch(context.getSumType()) {
		
			case "2" :
			case "3" :
			case "4" :
		      // For package-level sum types the map key is project|package, otherwise the project
		      // alone; each value is the set of supplier ids in that group.
		      Map<String,List<DynamicObject>> sumtypePackageMap = rows.stream().collect(Collectors.groupingBy(
		    		  e -> e.getString("scoretask.project") + '|' + e.getString("scoretask.package")));
		      for(Map.Entry<String, List<DynamicObject>> sumtypePackage : sumtypePackageMap.entrySet() ) {
		    	  String entrykey = sumtypePackage.getKey();
		    	  List<DynamicObject> entryValue = sumtypePackage.getValue();
		    	  Set<Long> supIdSet = entryValue.stream().map(e -> e.getLong("scoretask.supplier")).collect(Collectors.toSet());
		    	  // computeIfAbsent keeps any set already stored under the key, so earlier entries
		    	  // are neither merged nor replaced.
		    	  context.getNoPassSupplierMap().computeIfAbsent(entrykey,v -> new HashSet<>(supIdSet));
		      }
		      break;
		   
		   //默认按供应商汇总
			case "1" :
			default :
				  Map<String,List<DynamicObject>> sumtypeSupplierMap = rows.stream().collect(Collectors.groupingBy(
			    		  e -> e.getString("scoretask.project")));
				 for(Map.Entry<String, List<DynamicObject>> sumtypeSupplier : sumtypeSupplierMap.entrySet() ) {
			    	  String entrykey = sumtypeSupplier.getKey();
			    	  List<DynamicObject> entryValue = sumtypeSupplier.getValue();
			    	  Set<Long> collect = entryValue.stream().map(e -> e.getLong("scoretask.supplier"))
			      .collect(Collectors.toSet());
			    	  context.getNoPassSupplierMap().computeIfAbsent(entrykey,v -> new HashSet<>(collect));
			      }
			      break;
			}
	}
}
