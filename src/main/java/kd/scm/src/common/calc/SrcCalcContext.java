/*
 * Groups the inputs, running values and outputs of one calculation pass as fields behind getters
 * and setters; the only logic is isSucced, which defers to the shared SrcGlobalCalcContext.
 * Collections are created eagerly and handed out by reference, so callers fill them through the
 * getters. Object and BigDecimal fields start null and primitive fields start at zero or false. A
 * value read by one step must therefore have been set by an earlier one, and since this class
 * never clears a field, each keeps its last value for the life of the instance.
 */
package kd.scm.src.common.calc;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkPublic;

/**
 * 计算上下文：一次排名、定率或合计计算的参数、中间结果和待保存的结果。
 * <p>
 * The collections start empty; isSucced follows the global context, which collects the messages
 * and the failure of the whole calculation.
 */
@SdkPublic
public class SrcCalcContext implements Serializable {

    /**
     * A fixed serialVersionUID keeps the serialized form readable while the fields stay
     * compatible; changing it makes instances serialized before the change fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Held by reference, so several calc contexts may share one global context and all see a
     * failure recorded there through isSucced.
     */
    private SrcGlobalCalcContext globalContext;
    private String entityName;
    /**
     * A primitive long, so an unset bill id reads 0.
     */
    private long billId;
    /**
     * Null until setProjectObj is called; the setter stores the object as given without reloading
     * it.
     */
    private DynamicObject projectObj;
    private String sourcetype;
    private long locCurrencyId;
    private long exchangeTableID;
    private boolean resetPurlist;
    /**
     * No bounds are enforced; any int set is returned unchanged.
     */
    private int index;
    /**
     * There is no setter, so the map created here lives as long as the context and is filled only
     * through getCustomMap; 8 is an initial capacity, not a limit.
     */
    private Map<String, Object> customMap = new HashMap<>(8);
    /**
     * Both filters are stored as given; a step that reads one before it is set gets null.
     */
    private QFilter packageFilter;
    private QFilter purlistFilter;
    /**
     * Array stored by reference; purlistList below is a separate collection, and filling one never
     * updates the other.
     */
    private DynamicObject[] purlistObjs;
    /**
     * Getter only, like customMap; both keys and values are strings.
     */
    private Map<String, String> supTypeMap = new HashMap<>(8);
    private DynamicObject[] billObjs;
    /**
     * The setter stores the reference, so later edits to that object show here.
     */
    private DynamicObject compareCfgObj;
    private DynamicObject[] compareCfgObjs;
    private boolean byProject;
    private String manageType;
    /**
     * A LinkedHashMap, so iteration follows insertion order; setSchemeMap may swap in a map
     * without that guarantee. The capacity of 1 grows as entries are added.
     */
    private Map<String, Long> schemeMap = new LinkedHashMap<>(1);
    /**
     * Primitive ids read 0 until set, the same as an explicit 0.
     */
    private long pkgSchemeId;
    private long pkgGroupId;
    /**
     * Independent of schemeMap and pkgSchemeId; setting one never updates the others.
     */
    private DynamicObject schemeObj;
    /**
     * Despite the name this is a List, so it keeps duplicates and insertion order.
     */
    private List<String> ratioResultSet = new ArrayList<>(4);
    private String presentRankType;
    /**
     * The three ratios start null; arithmetic on one before its setter runs throws
     * NullPointerException.
     */
    private BigDecimal ratio_tec;
    private BigDecimal ratio_biz;
    private BigDecimal ratio_oth;
    /**
     * These counts default to 0; the Long-keyed maps below hold a separate count per key and are
     * not derived from them.
     */
    private int winerQty;
    private int alterQty;
    private int trainQty;
    /**
     * A lookup of an absent key returns null, and unboxing that into an int throws
     * NullPointerException, so callers must check presence first.
     */
    private Map<Long, Integer> winerQtyMap = new HashMap<>(8);
    private Map<Long, Integer> alterQtyMap = new HashMap<>(8);
    private Map<Long, Integer> trainQtyMap = new HashMap<>(8);
    /**
     * Plain strings kept as given; nothing here checks them against a set of allowed values.
     */
    private String ratioKeyField;
    private String ratioType;
    /**
     * The business score bounds and ratios are all null until set, and no ordering between
     * minimum, base and maximum is enforced here.
     */
    private BigDecimal bizBaseScoreRatio;
    private BigDecimal bizMinScoreRatio;
    private BigDecimal bizBaseScore;
    private BigDecimal bizMaxScore;
    private BigDecimal bizMinScore;
    /**
     * These flags default to false until their setters run.
     */
    private boolean ispkgscheme;
    private boolean manualScore;
    private boolean bizScore;
    private String scoretype;
    /**
     * Stored as text; this class neither parses nor evaluates it.
     */
    private String scoreFormula;
    /**
     * Null until set, like every BigDecimal field here.
     */
    private BigDecimal scorePara;
    private String sumType;
    private String rankCalcType;
    private boolean byBizRatio;
    private BigDecimal baseScore;
    /**
     * Field names held as strings; nothing here checks that they exist on any entity.
     */
    private String valueField;
    private boolean largeZero;
    private String avgType;
    /**
     * Replaced wholesale by setRatioMap; a reference fetched earlier keeps pointing at the old map
     * and no longer affects the context.
     */
    private Map<String, BigDecimal> ratioMap = new HashMap<>(16);
    private Map<String, BigDecimal> weightMap = new HashMap<>(16);
    /**
     * A HashSet of string keys, so duplicates collapse and iteration order is unspecified.
     */
    private Set<String> tenderSupplierSet = new HashSet<>(16);
    private String basefield;
    private String actualfield;
    /**
     * Two independent flags, both false until set.
     */
    private boolean pushTecByPurlist;
    private boolean pushBizByPurlist;
    /**
     * Getter only, each created once; the three score maps are independent, so a key in one need
     * not appear in the others.
     */
    private Map<String, BigDecimal> tecScoreMap = new HashMap<>(16);
    private Map<String, BigDecimal> othScoreMap = new HashMap<>(16);
    private Map<String, BigDecimal> bizScoreMap = new HashMap<>(16);
    /**
     * Values are sets of ids. An absent key returns null rather than an empty set, so a caller
     * adding ids must create the set first.
     */
    private Map<String, Set<Long>> isOverThresholdMap = new HashMap<>(16);
    /**
     * Same shape as isOverThresholdMap but with no setter, so only its contents ever change.
     */
    private Map<String, Set<Long>> noPassSupplierMap = new HashMap<>(16);
    private Set<String> rankGKeySet = new HashSet<>(16);
    /**
     * Two-level maps with a getter only; an outer key never put returns null rather than an empty
     * inner map.
     */
    private Map<String, Map<String, BigDecimal>> gRankValueMap = new HashMap<>(16);
    private Map<String, Map<String, BigDecimal>> gRankBaseMap = new HashMap<>(16);
    private Map<String, Map<String, Integer>> gRankCountMap = new HashMap<>(16);
    private Map<String, Map<String, BigDecimal>> gRankQtyMap = new HashMap<>(16);
    /**
     * A HashSet, so adding an id twice has no effect.
     */
    private Set<Long> presentSet = new HashSet<>(16);
    private String currGKey;
    /**
     * Single-level counterparts of the two-level maps above, each replaceable through its setter.
     */
    private Map<String, BigDecimal> rankValueMap = new HashMap<>(16);
    private Map<String, BigDecimal> rankBaseMap = new HashMap<>(16);
    /**
     * Integer values: unboxing the null of an absent key throws NullPointerException.
     */
    private Map<String, Integer> rankCountMap = new HashMap<>(16);
    private Map<String, BigDecimal> rankQtyMap = new HashMap<>(16);
    /**
     * Null until set; none of these is computed from any collection in this class.
     */
    private BigDecimal maxValue;
    private BigDecimal minValue;
    private BigDecimal avgValue;
    private BigDecimal sumValue;
    private BigDecimal baseValue;
    /**
     * Values for the row currently handled; nothing here clears them, so each keeps the last value
     * set until its setter is called again.
     */
    private BigDecimal currBaseAmount;
    private BigDecimal currBizAmount;
    private BigDecimal currBizScore;
    private BigDecimal currBaseScore;
    private BigDecimal currDiffRate;
    private BigDecimal currBeta;
    private BigDecimal currDiffValue;
    /**
     * Long to Long with a getter only, so it is filled through the returned reference.
     */
    private Map<Long, Long> entryid_PurlistidMap = new HashMap<>(16);
    /**
     * Ids of the row in hand, 0 until set; as plain longs they have no null to mark an unset id.
     */
    private long supplierId;
    private long packageId;
    private long purlistId;
    /**
     * Independent of purlistId: setting one never changes the other, and both read 0 until set.
     */
    private long purlistId0;
    private String materialname;
    /**
     * Getter only; entries put here persist for the life of the context.
     */
    private Map<String, DynamicObject> preBidAssessMap = new HashMap<>(16);
    /**
     * assessList and assessArray are separate fields, so a change to one is not reflected in the
     * other.
     */
    private List<DynamicObject> assessList = new ArrayList<>(16);
    private DynamicObject[] assessArray;
    /**
     * Replaceable through its setter, unlike the score maps; a replaced list is no longer
     * reachable from the context.
     */
    private List<DynamicObject> manualScoreList = new ArrayList<>(16);
    /**
     * These lists are separate from assessList and manualScoreList; filling those never adds to
     * these.
     */
    private List<DynamicObject> allAssessList = new ArrayList<>(16);
    private List<DynamicObject> allManualScoreList = new ArrayList<>(16);
    private List<DynamicObject> purlistList = new ArrayList<>(16);
    private DynamicObject[] pkgAmountObjs;
    private String ratioCalcWay;
    private boolean allSupplier;
    /**
     * Independent booleans, so several can be true at once, and all default to false.
     */
    private boolean isproject;
    private boolean ispackage;
    private boolean iscategory;
    private boolean isprice;
    private long compBillId;
    /**
     * Two-level maps with setters; replacing one drops the previous map from the context.
     */
    private Map<String, Map<String, BigDecimal>> ratioValueMap = new HashMap<>(16);
    private Map<String, Map<String, BigDecimal>> ratioGValueMap = new HashMap<>(16);
    /**
     * Arrays are stored as passed, not copied, so later changes to the caller's array elements
     * show here.
     */
    private DynamicObject[] winSupplierObjs;
    private DynamicObject[] signSupplierObjs;

    /**
     * Example: with no global context set this returns true; with one set it returns exactly that
     * context's isSucced().
     */
    public boolean isSucced() {
        return null == globalContext || globalContext.isSucced();
    }

    public SrcGlobalCalcContext getGlobalContext() {
        return globalContext;
    }

    /**
     * Passing null is accepted and makes isSucced report true again.
     */
    public void setGlobalContext(SrcGlobalCalcContext globalContext) {
        this.globalContext = globalContext;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public DynamicObject getProjectObj() {
        return projectObj;
    }

    public void setProjectObj(DynamicObject projectObj) {
        this.projectObj = projectObj;
    }

    public String getSourcetype() {
        return sourcetype;
    }

    public void setSourcetype(String sourcetype) {
        this.sourcetype = sourcetype;
    }

    public long getLocCurrencyId() {
        return locCurrencyId;
    }

    public void setLocCurrencyId(long locCurrencyId) {
        this.locCurrencyId = locCurrencyId;
    }

    public void setExchangeTableID(long exchangeTableID) {
        this.exchangeTableID = exchangeTableID;
    }

    public boolean isResetPurlist() {
        return resetPurlist;
    }

    public void setResetPurlist(boolean resetPurlist) {
        this.resetPurlist = resetPurlist;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Returns the map itself, so entries added through it change this context.
     */
    public Map<String, Object> getCustomMap() {
        return customMap;
    }

    public QFilter getPackageFilter() {
        return packageFilter;
    }

    public void setPackageFilter(QFilter packageFilter) {
        this.packageFilter = packageFilter;
    }

    public QFilter getPurlistFilter() {
        return purlistFilter;
    }

    public void setPurlistFilter(QFilter purlistFilter) {
        this.purlistFilter = purlistFilter;
    }

    /**
     * Returns the array itself, not a copy.
     */
    public DynamicObject[] getPurlistObjs() {
        return purlistObjs;
    }

    public void setPurlistObjs(DynamicObject[] purlistObjs) {
        this.purlistObjs = purlistObjs;
    }

    public Map<String, String> getSupTypeMap() {
        return supTypeMap;
    }

    public DynamicObject[] getBillObjs() {
        return billObjs;
    }

    public DynamicObject getCompareCfgObj() {
        return compareCfgObj;
    }

    public void setCompareCfgObj(DynamicObject compareCfgObj) {
        this.compareCfgObj = compareCfgObj;
    }

    public DynamicObject[] getCompareCfgObjs() {
        return compareCfgObjs;
    }

    public void setByProject(boolean byProject) {
        this.byProject = byProject;
    }

    public String getManageType() {
        return manageType;
    }

    public void setManageType(String manageType) {
        this.manageType = manageType;
    }

    /**
     * Returns the live map; entries put through it keep their insertion order while it is still
     * the LinkedHashMap created here.
     */
    public Map<String, Long> getSchemeMap() {
        return schemeMap;
    }

    public void setSchemeMap(Map<String, Long> schemeMap) {
        this.schemeMap = schemeMap;
    }

    public long getPkgSchemeId() {
        return pkgSchemeId;
    }

    public void setPkgSchemeId(long pkgSchemeId) {
        this.pkgSchemeId = pkgSchemeId;
    }

    public long getPkgGroupId() {
        return pkgGroupId;
    }

    public void setPkgGroupId(long pkgGroupId) {
        this.pkgGroupId = pkgGroupId;
    }

    public DynamicObject getSchemeObj() {
        return schemeObj;
    }

    public void setSchemeObj(DynamicObject schemeObj) {
        this.schemeObj = schemeObj;
    }

    public List<String> getRatioResultSet() {
        return ratioResultSet;
    }

    /**
     * A null list is accepted and later returned as null.
     */
    public void setRatioResultSet(List<String> ratioResultSet) {
        this.ratioResultSet = ratioResultSet;
    }

    public String getPresentRankType() {
        return presentRankType;
    }

    public void setPresentRankType(String presentRankType) {
        this.presentRankType = presentRankType;
    }

    public BigDecimal getRatio_tec() {
        return ratio_tec;
    }

    public void setRatio_tec(BigDecimal ratio_tec) {
        this.ratio_tec = ratio_tec;
    }

    public BigDecimal getRatio_biz() {
        return ratio_biz;
    }

    public void setRatio_biz(BigDecimal ratio_biz) {
        this.ratio_biz = ratio_biz;
    }

    public BigDecimal getRatio_oth() {
        return ratio_oth;
    }

    public void setRatio_oth(BigDecimal ratio_oth) {
        this.ratio_oth = ratio_oth;
    }

    public int getWinerQty() {
        return winerQty;
    }

    public void setWinerQty(int winerQty) {
        this.winerQty = winerQty;
    }

    public int getAlterQty() {
        return alterQty;
    }

    public void setAlterQty(int alterQty) {
        this.alterQty = alterQty;
    }

    public int getTrainQty() {
        return trainQty;
    }

    public void setTrainQty(int trainQty) {
        this.trainQty = trainQty;
    }

    /**
     * Returns the live map, so counts put through it belong to this context.
     */
    public Map<Long, Integer> getWinerQtyMap() {
        return winerQtyMap;
    }

    /**
     * The map passed in becomes the context's map, and the one created at construction is dropped.
     */
    public void setWinerQtyMap(Map<Long, Integer> winerQtyMap) {
        this.winerQtyMap = winerQtyMap;
    }

    public Map<Long, Integer> getAlterQtyMap() {
        return alterQtyMap;
    }

    public void setAlterQtyMap(Map<Long, Integer> alterQtyMap) {
        this.alterQtyMap = alterQtyMap;
    }

    public Map<Long, Integer> getTrainQtyMap() {
        return trainQtyMap;
    }

    public void setTrainQtyMap(Map<Long, Integer> trainQtyMap) {
        this.trainQtyMap = trainQtyMap;
    }

    public String getRatioKeyField() {
        return ratioKeyField;
    }

    public void setRatioKeyField(String ratioKeyField) {
        this.ratioKeyField = ratioKeyField;
    }

    public String getRatioType() {
        return ratioType;
    }

    public void setRatioType(String ratioType) {
        this.ratioType = ratioType;
    }

    public BigDecimal getBizBaseScoreRatio() {
        return bizBaseScoreRatio;
    }

    public void setBizBaseScoreRatio(BigDecimal bizBaseScoreRatio) {
        this.bizBaseScoreRatio = bizBaseScoreRatio;
    }

    public BigDecimal getBizMinScoreRatio() {
        return bizMinScoreRatio;
    }

    public void setBizMinScoreRatio(BigDecimal bizMinScoreRatio) {
        this.bizMinScoreRatio = bizMinScoreRatio;
    }

    public BigDecimal getBizBaseScore() {
        return bizBaseScore;
    }

    public void setBizBaseScore(BigDecimal bizBaseScore) {
        this.bizBaseScore = bizBaseScore;
    }

    public BigDecimal getBizMaxScore() {
        return bizMaxScore;
    }

    public void setBizMaxScore(BigDecimal bizMaxScore) {
        this.bizMaxScore = bizMaxScore;
    }

    public BigDecimal getBizMinScore() {
        return bizMinScore;
    }

    public void setBizMinScore(BigDecimal bizMinScore) {
        this.bizMinScore = bizMinScore;
    }

    public boolean isIspkgscheme() {
        return ispkgscheme;
    }

    public void setIspkgscheme(boolean ispkgscheme) {
        this.ispkgscheme = ispkgscheme;
    }

    public boolean isManualScore() {
        return manualScore;
    }

    public void setManualScore(boolean manualScore) {
        this.manualScore = manualScore;
    }

    public boolean isBizScore() {
        return bizScore;
    }

    public void setBizScore(boolean bizScore) {
        this.bizScore = bizScore;
    }

    public String getScoretype() {
        return scoretype;
    }

    public void setScoretype(String scoretype) {
        this.scoretype = scoretype;
    }

    public String getScoreFormula() {
        return scoreFormula;
    }

    public void setScoreFormula(String scoreFormula) {
        this.scoreFormula = scoreFormula;
    }

    public BigDecimal getScorePara() {
        return scorePara;
    }

    public void setScorePara(BigDecimal scorePara) {
        this.scorePara = scorePara;
    }

    public String getSumType() {
        return sumType;
    }

    public void setSumType(String sumType) {
        this.sumType = sumType;
    }

    public String getRankCalcType() {
        return rankCalcType;
    }

    public void setRankCalcType(String rankCalcType) {
        this.rankCalcType = rankCalcType;
    }

    public boolean isByBizRatio() {
        return byBizRatio;
    }

    public void setByBizRatio(boolean byBizRatio) {
        this.byBizRatio = byBizRatio;
    }

    public BigDecimal getBaseScore() {
        return baseScore;
    }

    public void setBaseScore(BigDecimal baseScore) {
        this.baseScore = baseScore;
    }

    public String getValueField() {
        return valueField;
    }

    public void setValueField(String valueField) {
        this.valueField = valueField;
    }

    public boolean isLargeZero() {
        return largeZero;
    }

    public void setLargeZero(boolean largeZero) {
        this.largeZero = largeZero;
    }

    public String getAvgType() {
        return avgType;
    }

    public void setAvgType(String avgType) {
        this.avgType = avgType;
    }

    public Map<String, BigDecimal> getRatioMap() {
        return ratioMap;
    }

    public void setRatioMap(Map<String, BigDecimal> ratioMap) {
        this.ratioMap = ratioMap;
    }

    public Map<String, BigDecimal> getWeightMap() {
        return weightMap;
    }

    public void setWeightMap(Map<String, BigDecimal> weightMap) {
        this.weightMap = weightMap;
    }

    /**
     * Live set; setTenderSupplierSet can replace it with another set or with null.
     */
    public Set<String> getTenderSupplierSet() {
        return tenderSupplierSet;
    }

    public void setTenderSupplierSet(Set<String> tenderSupplierSet) {
        this.tenderSupplierSet = tenderSupplierSet;
    }

    public String getBasefield() {
        return basefield;
    }

    public void setBasefield(String basefield) {
        this.basefield = basefield;
    }

    public String getActualfield() {
        return actualfield;
    }

    public void setActualfield(String actualfield) {
        this.actualfield = actualfield;
    }

    public boolean isPushTecByPurlist() {
        return pushTecByPurlist;
    }

    public void setPushTecByPurlist(boolean pushTecByPurlist) {
        this.pushTecByPurlist = pushTecByPurlist;
    }

    public boolean isPushBizByPurlist() {
        return pushBizByPurlist;
    }

    public void setPushBizByPurlist(boolean pushBizByPurlist) {
        this.pushBizByPurlist = pushBizByPurlist;
    }

    /**
     * Returns the single map made at construction, so every caller gets the same instance.
     */
    public Map<String, BigDecimal> getTecScoreMap() {
        return tecScoreMap;
    }

    public Map<String, BigDecimal> getOthScoreMap() {
        return othScoreMap;
    }

    public Map<String, BigDecimal> getBizScoreMap() {
        return bizScoreMap;
    }

    public Map<String, Set<Long>> getIsOverThresholdMap() {
        return isOverThresholdMap;
    }

    public void setIsOverThresholdMap(Map<String, Set<Long>> isOverThresholdMap) {
        this.isOverThresholdMap = isOverThresholdMap;
    }

    public Map<String, Set<Long>> getNoPassSupplierMap() {
        return noPassSupplierMap;
    }

    public Set<String> getRankGKeySet() {
        return rankGKeySet;
    }

    public void setRankGKeySet(Set<String> rankGKeySet) {
        this.rankGKeySet = rankGKeySet;
    }

    public Map<String, Map<String, BigDecimal>> getgRankValueMap() {
        return gRankValueMap;
    }

    public Map<String, Map<String, BigDecimal>> getgRankBaseMap() {
        return gRankBaseMap;
    }

    public Map<String, Map<String, Integer>> getgRankCountMap() {
        return gRankCountMap;
    }

    public Map<String, Map<String, BigDecimal>> getgRankQtyMap() {
        return gRankQtyMap;
    }

    public Set<Long> getPresentSet() {
        return presentSet;
    }

    public void setPresentSet(Set<Long> presentSet) {
        this.presentSet = presentSet;
    }

    public String getCurrGKey() {
        return currGKey;
    }

    public void setCurrGKey(String currGKey) {
        this.currGKey = currGKey;
    }

    public Map<String, BigDecimal> getRankValueMap() {
        return rankValueMap;
    }

    /**
     * Replaces only this map; rankValueMap, rankBaseMap, rankCountMap and rankQtyMap are set one
     * by one and are not kept in step.
     */
    public void setRankValueMap(Map<String, BigDecimal> rankValueMap) {
        this.rankValueMap = rankValueMap;
    }

    public Map<String, BigDecimal> getRankBaseMap() {
        return rankBaseMap;
    }

    public void setRankBaseMap(Map<String, BigDecimal> rankBaseMap) {
        this.rankBaseMap = rankBaseMap;
    }

    public Map<String, Integer> getRankCountMap() {
        return rankCountMap;
    }

    public void setRankCountMap(Map<String, Integer> rankCountMap) {
        this.rankCountMap = rankCountMap;
    }

    public Map<String, BigDecimal> getRankQtyMap() {
        return rankQtyMap;
    }

    public void setRankQtyMap(Map<String, BigDecimal> rankQtyMap) {
        this.rankQtyMap = rankQtyMap;
    }

    /**
     * Returns whatever was last set, null before that; the value is not recomputed here.
     */
    public BigDecimal getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(BigDecimal maxValue) {
        this.maxValue = maxValue;
    }

    public BigDecimal getMinValue() {
        return minValue;
    }

    public void setMinValue(BigDecimal minValue) {
        this.minValue = minValue;
    }

    public BigDecimal getAvgValue() {
        return avgValue;
    }

    public void setAvgValue(BigDecimal avgValue) {
        this.avgValue = avgValue;
    }

    public void setSumValue(BigDecimal sumValue) {
        this.sumValue = sumValue;
    }

    public BigDecimal getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(BigDecimal baseValue) {
        this.baseValue = baseValue;
    }

    public BigDecimal getCurrBaseAmount() {
        return currBaseAmount;
    }

    public void setCurrBaseAmount(BigDecimal currBaseAmount) {
        this.currBaseAmount = currBaseAmount;
    }

    public BigDecimal getCurrBizAmount() {
        return currBizAmount;
    }

    public void setCurrBizAmount(BigDecimal currBizAmount) {
        this.currBizAmount = currBizAmount;
    }

    public BigDecimal getCurrBizScore() {
        return currBizScore;
    }

    public void setCurrBizScore(BigDecimal currBizScore) {
        this.currBizScore = currBizScore;
    }

    public BigDecimal getCurrBaseScore() {
        return currBaseScore;
    }

    public void setCurrBaseScore(BigDecimal currBaseScore) {
        this.currBaseScore = currBaseScore;
    }

    public BigDecimal getCurrDiffRate() {
        return currDiffRate;
    }

    public void setCurrDiffRate(BigDecimal currDiffRate) {
        this.currDiffRate = currDiffRate;
    }

    public BigDecimal getCurrBeta() {
        return currBeta;
    }

    public void setCurrBeta(BigDecimal currBeta) {
        this.currBeta = currBeta;
    }

    public BigDecimal getCurrDiffValue() {
        return currDiffValue;
    }

    public void setCurrDiffValue(BigDecimal currDiffValue) {
        this.currDiffValue = currDiffValue;
    }

    /**
     * The only way to fill this map is through the reference returned here.
     */
    public Map<Long, Long> getEntryid_PurlistidMap() {
        return entryid_PurlistidMap;
    }

    public long getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(long supplierId) {
        this.supplierId = supplierId;
    }

    public long getPackageId() {
        return packageId;
    }

    public void setPackageId(long packageId) {
        this.packageId = packageId;
    }

    public long getPurlistId() {
        return purlistId;
    }

    public void setPurlistId(long purlistId) {
        this.purlistId = purlistId;
    }

    public long getPurlistId0() {
        return purlistId0;
    }

    public void setPurlistId0(long purlistId0) {
        this.purlistId0 = purlistId0;
    }

    public String getMaterialname() {
        return materialname;
    }

    public void setMaterialname(String materialname) {
        this.materialname = materialname;
    }

    public Map<String, DynamicObject> getPreBidAssessMap() {
        return preBidAssessMap;
    }

    public List<DynamicObject> getAssessList() {
        return assessList;
    }

    /**
     * Replaces the list reference; assessArray is left as it was.
     */
    public void setAssessList(List<DynamicObject> assessList) {
        this.assessList = assessList;
    }

    public DynamicObject[] getAssessArray() {
        return assessArray;
    }

    public void setAssessArray(DynamicObject[] assessArray) {
        this.assessArray = assessArray;
    }

    public List<DynamicObject> getManualScoreList() {
        return manualScoreList;
    }

    public void setManualScoreList(List<DynamicObject> manualScoreList) {
        this.manualScoreList = manualScoreList;
    }

    /**
     * Returns the list itself, so appending to it grows this context's list.
     */
    public List<DynamicObject> getAllAssessList() {
        return allAssessList;
    }

    public void setAllAssessList(List<DynamicObject> allAssessList) {
        this.allAssessList = allAssessList;
    }

    public List<DynamicObject> getAllManualScoreList() {
        return allManualScoreList;
    }

    public void setAllManualScoreList(List<DynamicObject> allManualScoreList) {
        this.allManualScoreList = allManualScoreList;
    }

    public List<DynamicObject> getPurlistList() {
        return purlistList;
    }

    /**
     * Replaces the list; purlistObjs keeps its own value.
     */
    public void setPurlistList(List<DynamicObject> purlistList) {
        this.purlistList = purlistList;
    }

    public DynamicObject[] getPkgAmountObjs() {
        return pkgAmountObjs;
    }

    public String getRatioCalcWay() {
        return ratioCalcWay;
    }

    public void setRatioCalcWay(String ratioCalcWay) {
        this.ratioCalcWay = ratioCalcWay;
    }

    public boolean isAllSupplier() {
        return allSupplier;
    }

    public void setAllSupplier(boolean allSupplier) {
        this.allSupplier = allSupplier;
    }

    /**
     * These getter names double the is prefix: isIsproject, isIspackage and isIscategory read the
     * three scope flags.
     */
    public boolean isIsproject() {
        return isproject;
    }

    public void setIsproject(boolean isproject) {
        this.isproject = isproject;
    }

    public boolean isIspackage() {
        return ispackage;
    }

    public void setIspackage(boolean ispackage) {
        this.ispackage = ispackage;
    }

    public boolean isIscategory() {
        return iscategory;
    }

    public void setIscategory(boolean iscategory) {
        this.iscategory = iscategory;
    }

    public void setIsprice(boolean isprice) {
        this.isprice = isprice;
    }

    public long getCompBillId() {
        return compBillId;
    }

    public void setCompBillId(long compBillId) {
        this.compBillId = compBillId;
    }

    /**
     * Returns the outer map, and the inner maps stored in it are shared with the caller too.
     */
    public Map<String, Map<String, BigDecimal>> getRatioValueMap() {
        return ratioValueMap;
    }

    public void setRatioValueMap(Map<String, Map<String, BigDecimal>> ratioValueMap) {
        this.ratioValueMap = ratioValueMap;
    }

    public Map<String, Map<String, BigDecimal>> getRatioGValueMap() {
        return ratioGValueMap;
    }

    public void setRatioGValueMap(Map<String, Map<String, BigDecimal>> ratioGValueMap) {
        this.ratioGValueMap = ratioGValueMap;
    }

    /**
     * Returns the stored array itself, so writing into it changes what later readers see.
     */
    public DynamicObject[] getWinSupplierObjs() {
        return winSupplierObjs;
    }

    public void setWinSupplierObjs(DynamicObject[] winSupplierObjs) {
        this.winSupplierObjs = winSupplierObjs;
    }

    public DynamicObject[] getSignSupplierObjs() {
        return signSupplierObjs;
    }

    public void setSignSupplierObjs(DynamicObject[] signSupplierObjs) {
        this.signSupplierObjs = signSupplierObjs;
    }
}
