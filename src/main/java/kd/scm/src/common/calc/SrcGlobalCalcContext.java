/*
 * Holds the settings and flags that stay shared across the calculation steps of one run: whether
 * temporary or discarded suppliers are handled, the overall success state and message text,
 * supplier quote times, and the ranking calculators to apply. SrcCalcLocalAmount reads and sets
 * isCalcLocalAmt here, so its conversion runs once per context. Most members are plain getter and
 * setter pairs; the two message setters join new text onto existing text instead of overwriting
 * it.
 */
package kd.scm.src.common.calc;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.scm.src.common.calc.rank.SrcRankCalcBidBaseScore;
import kd.scm.src.common.calc.rank.SrcRanlCalcAverageValue;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
/**
 * 为进行评审而做准备的全局的上下文，做一些全局的控制
 */
public class SrcGlobalCalcContext {

    private boolean isHandleTmpSup;// 在计算中，是否需要处理 临时供应商
    private boolean isHandleDiscardSup;// 在计算中，是否需要处理 已废弃供应商

    private boolean isCalcLocalAmt;// 是否已经计算本位币
    private boolean isHandleQuoteTime;// 是否处理报价时间

    /**
     * An int rather than a boolean, starting at -1 until a caller sets it.
     */
    private int isAllowSynthCalc = -1;// 是否允许合成计算

    /**
     * Starts true, so a run counts as successful unless some step sets it to false.
     */
    private boolean isSucced = true;// 识别整个过程计算，是否成功
    /**
     * Starts empty and non-null; getMessage returns this builder itself, so a caller appending to
     * it changes the stored text.
     */
    private StringBuilder message = new StringBuilder();// 识别整个计算过程中的文案信息

    private boolean isTempCalculate;// 是否是临时计算

    private Map<String, Date> supQuoteTimeMap;// 供应商报价时间供应商id->报价时间
    /**
     * Null until set, like every other collection field here except customMap.
     */
    private Set<Long> sourceTypeIdSet;
    /**
     * Package-private, unlike the other fields, so classes in this package can reach it without
     * the getter.
     */
    List<ISrcCalculate> rankCoreCalcs;

    /**
     * Single calculator instances, whereas the two fields below each hold a list of steps.
     */
    private SrcRanlCalcAverageValue ranlCalcAverageValue;
    private SrcRankCalcBidBaseScore rankCalcBidBaseScore;

    private List<ISrcCalculate> rankAutoCalcBizScores;
    private List<ISrcCalculate> rankSortByValueAndTimes;

    /**
     * These flags are held as strings rather than booleans and stay null until set; this class
     * gives no meaning to their values.
     */
    private String isManualBidBaseValue;// 人工商务基准分
    private String isRankAutoCalcBizScore; // “商务基准分”字段，是否自动计算
    private String isRankAutoCalcBizScore_hundred; // 在手工录入商务得分后，是否重新计算商务基准分
    private String isRankCalcRecommendUnPass;  //是否计算汇总是可行\不可行
    private String isPushTecByPurlist;  //是否只将中标的产品数据推送到技术部门
    private String isPushBizByPurlist;  //是否只将中标的产品数据推送到商务部门

    /**
     * Null until a caller sets it.
     */
    private Set<String> unPassSupplier;//不可行供应商

    private boolean isHandleDeliverTime;//是否处理交货时间

    public boolean isHandleDeliverTime() {
        return isHandleDeliverTime;
    }

    /**
     * Created empty along with the context; setCustomMap replaces it entirely, dropping anything
     * stored before.
     */
    private Map<String, Object> customMap = new HashMap<>(8);

    public Map<String, Date> getSupQuoteTimeMap() {
        return supQuoteTimeMap;
    }

    public void setSupQuoteTimeMap(Map<String, Date> supQuoteTimeMap) {
        this.supQuoteTimeMap = supQuoteTimeMap;
    }

    public void setHandleDeliverTime(boolean handleDeliverTime) {
        this.isHandleDeliverTime = handleDeliverTime;
    }

    public boolean isHandleTmpSup() {
        return isHandleTmpSup;
    }

    public void setHandleTmpSup(boolean isHandleTmpSup) {
        this.isHandleTmpSup = isHandleTmpSup;
    }

    public boolean isHandleDiscardSup() {
        return isHandleDiscardSup;
    }

    public void setHandleDiscardSup(boolean isHandleDiscardSup) {
        this.isHandleDiscardSup = isHandleDiscardSup;
    }

    public boolean isCalcLocalAmt() {
        return isCalcLocalAmt;
    }

    public void setCalcLocalAmt(boolean isCalcLocalAmt) {
        this.isCalcLocalAmt = isCalcLocalAmt;
    }

    public boolean isHandleQuoteTime() {
        return isHandleQuoteTime;
    }

    public void setHandleQuoteTime(boolean isHandleQuoteTime) {
        this.isHandleQuoteTime = isHandleQuoteTime;
    }

    /**
     * Returns the live map, so entries put by one step are seen by every later step that shares
     * this context.
     */
    public Map<String, Object> getCustomMap() {
        return customMap;
    }

    public void setCustomMap(Map<String, Object> customMap) {
        this.customMap = customMap;
    }

    public int getIsAllowSynthCalc() {
        return isAllowSynthCalc;
    }

    public void setIsAllowSynthCalc(int isAllowSynthCalc) {
        this.isAllowSynthCalc = isAllowSynthCalc;
    }

    public StringBuilder getMessage() {
        return message;
    }

    /**
     * Replaces the text when none exists yet, otherwise appends a newline and the new text; for
     * example, "a" followed by "b" gives "a\nb".
     */
    public void setMessage(String message) {
        if (this.message == null || this.message.length() == 0) {
            this.message = new StringBuilder(message);
        } else {
            this.message.append('\n').append(message);
        }
    }

    /**
     * When the current text is empty the given builder itself is adopted, so later appends also
     * change the caller's builder; otherwise its content is appended after a newline.
     */
    public void setMessage(StringBuilder message) {
        if (this.message == null || this.message.length() == 0) {
            this.message = message;
        } else {
            this.message.append('\n').append(message);
        }
    }

    public boolean isSucced() {
        return isSucced;
    }

    public void setSucced(boolean isSucced) {
        this.isSucced = isSucced;
    }

    public boolean isTempCalculate() {
        return isTempCalculate;
    }

    public void setTempCalculate(boolean isTempCalculate) {
        this.isTempCalculate = isTempCalculate;
    }

    public Set<Long> getSourceTypeIdSet() {
        return sourceTypeIdSet;
    }

    public void setSourceTypeIdSet(Set<Long> sourceTypeIdSet) {
        this.sourceTypeIdSet = sourceTypeIdSet;
    }

    public SrcRanlCalcAverageValue getRanlCalcAverageValue() {
        return ranlCalcAverageValue;
    }

    public void setRanlCalcAverageValue(SrcRanlCalcAverageValue ranlCalcAverageValue) {
        this.ranlCalcAverageValue = ranlCalcAverageValue;
    }

    public SrcRankCalcBidBaseScore getRankCalcBidBaseScore() {
        return rankCalcBidBaseScore;
    }

    public void setRankCalcBidBaseScore(SrcRankCalcBidBaseScore rankCalcBidBaseScore) {
        this.rankCalcBidBaseScore = rankCalcBidBaseScore;
    }

    public List<ISrcCalculate> getRankAutoCalcBizScores() {
        return rankAutoCalcBizScores;
    }

    public void setRankAutoCalcBizScores(List<ISrcCalculate> rankAutoCalcBizScores) {
        this.rankAutoCalcBizScores = rankAutoCalcBizScores;
    }

    public List<ISrcCalculate> getRankSortByValueAndTimes() {
        return rankSortByValueAndTimes;
    }

    public void setRankSortByValueAndTimes(List<ISrcCalculate> rankSortByValueAndTimes) {
        this.rankSortByValueAndTimes = rankSortByValueAndTimes;
    }

    public String getIsManualBidBaseValue() {
        return isManualBidBaseValue;
    }

    public void setIsManualBidBaseValue(String isManualBidBaseValue) {
        this.isManualBidBaseValue = isManualBidBaseValue;
    }

    public String getIsRankAutoCalcBizScore() {
        return isRankAutoCalcBizScore;
    }

    public void setIsRankAutoCalcBizScore(String isRankAutoCalcBizScore) {
        this.isRankAutoCalcBizScore = isRankAutoCalcBizScore;
    }

    public String getIsRankAutoCalcBizScore_hundred() {
        return isRankAutoCalcBizScore_hundred;
    }

    public void setIsRankAutoCalcBizScore_hundred(String isRankAutoCalcBizScore_hundred) {
        this.isRankAutoCalcBizScore_hundred = isRankAutoCalcBizScore_hundred;
    }

    public String getIsRankCalcRecommendUnPass() {
        return isRankCalcRecommendUnPass;
    }

    public void setIsRankCalcRecommendUnPass(String isRankCalcRecommendUnPass) {
        this.isRankCalcRecommendUnPass = isRankCalcRecommendUnPass;
    }

    public String getIsPushTecByPurlist() {
        return isPushTecByPurlist;
    }

    public void setIsPushTecByPurlist(String isPushTecByPurlist) {
        this.isPushTecByPurlist = isPushTecByPurlist;
    }

    public String getIsPushBizByPurlist() {
        return isPushBizByPurlist;
    }

    public void setIsPushBizByPurlist(String isPushBizByPurlist) {
        this.isPushBizByPurlist = isPushBizByPurlist;
    }

    public Set<String> getUnPassSupplier() {
        return unPassSupplier;
    }

    public void setUnPassSupplier(Set<String> unPassSupplier) {
        this.unPassSupplier = unPassSupplier;
    }

    public List<ISrcCalculate> getRankCoreCalcs() {
        return rankCoreCalcs;
    }

    public void setRankCoreCalcs(List<ISrcCalculate> rankCoreCalcs) {
        this.rankCoreCalcs = rankCoreCalcs;
    }
}
