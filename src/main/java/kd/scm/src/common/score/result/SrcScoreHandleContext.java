/*
 * Carries the state of one score-result generation as plain mutable properties, with no validation
 * or logic of its own, so a value means only what its setter's caller stored. Every boolean starts
 * false, every int starts 0, and every object field except the index-change set starts null until
 * a setter runs.
 */
package kd.scm.src.common.score.result;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkPublic;

/**
 * 功能描述：生成分数结果的上下文
 * 
 */
@SdkPublic
public class SrcScoreHandleContext {
	/**
	 * The three scoring flags are independent booleans, and nothing here keeps them consistent
	 * with one another, so part and all scoring can both be true at once.
	 */
	private boolean partScored;
	private boolean allScored;
	private boolean indexScored;
	/**
	 * Stays null until set, so any code that adds or multiplies this score has to check for null
	 * first.
	 */
	private BigDecimal indexManScore;
	private String indexVeto;
	private DynamicObject indexObj;
	private BigDecimal indexWeight;
	private boolean deduct;
	private String scoreType;
	private boolean formula;
	private BigDecimal sumScore;
	private DynamicObject scoreTaskObj;
	/**
	 * These counts default to 0, and nothing stops a negative value or a valid-expert count larger
	 * than the expert count.
	 */
	private int minValueNum;
	private int maxValueNum;
	private int expertCount;
	private boolean isAutoCalcThreshold;
	private int validExpertCount;
	/**
	 * Starts as an empty set so callers can add ids without a null check; the setter replaces it
	 * wholesale and will store null if passed null.
	 */
	private Set<Long> indexChangeSet = new HashSet<>();
	/**
	 * Like sumScore, it starts null and holds only what a caller stores; no method here derives it
	 * from the other fields.
	 */
	private BigDecimal sumWeightScore;
	private boolean isEvaluate;

	/**
	 * @return -------判断是否让评委进行局部打分------
	 */
	public boolean isPartScored() {
		return partScored;
	}

	public void setPartScored(boolean partScored) {
		this.partScored = partScored;
	}

	/**
	 * @return --------判断是否打分完全开启，所有打分项进行的打分--------
	 */
	public boolean isAllScored() {
		return allScored;
	}

	public void setAllScored(boolean allScored) {
		this.allScored = allScored;
	}

	/**
	 * @return --------判断能否进行独立打分指标项  True：表示可以打分，false表示不能打分---------
	 */
	public boolean isIndexScored() {
		return indexScored;
	}

	public void setIndexScored(boolean indexScored) {
		this.indexScored = indexScored;
	}

	public BigDecimal getIndexManScore() {
		return indexManScore;
	}

	public void setIndexManScore(BigDecimal indexManScore) {
		this.indexManScore = indexManScore;
	}

	public String getIndexVeto() {
		return indexVeto;
	}

	public void setIndexVeto(String indexVeto) {
		this.indexVeto = indexVeto;
	}
	
	public DynamicObject getIndexObj() {
		return indexObj;
	}

	public void setIndexObj(DynamicObject indexObj) {
		this.indexObj = indexObj;
	}

	public BigDecimal getIndexWeight() {
		return indexWeight;
	}

	public void setIndexWeight(BigDecimal indexWeight) {
		this.indexWeight = indexWeight;
	}

	public boolean isDeduct() {
		return deduct;
	}

	public void setDeduct(boolean deduct) {
		this.deduct = deduct;
	}

	public BigDecimal getSumScore() {
		return sumScore;
	}

	public void setSumScore(BigDecimal sumScore) {
		this.sumScore = sumScore;
	}
	
	public DynamicObject getScoreTaskObj() {
		return scoreTaskObj;
	}

	public void setScoreTaskObj(DynamicObject scoreTaskObj) {
		this.scoreTaskObj = scoreTaskObj;
	}

	public String getScoreType() {
		return scoreType;
	}

	public void setScoreType(String scoreType) {
		this.scoreType = scoreType;
	}
	
	public boolean isFormula() {
		return formula;
	}

	public void setFormula(boolean formula) {
		this.formula = formula;
	}

	public int getMinValueNum() {
		return minValueNum;
	}

	public void setMinValueNum(int minValueNum) {
		this.minValueNum = minValueNum;
	}

	public int getMaxValueNum() {
		return maxValueNum;
	}

	public void setMaxValueNum(int maxValueNum) {
		this.maxValueNum = maxValueNum;
	}

	public int getExpertCount() {
		return expertCount;
	}

	public void setExpertCount(int expertCount) {
		this.expertCount = expertCount;
	}

	public boolean isAutoCalcThreshold() {
		return isAutoCalcThreshold;
	}

	public void setAutoCalcThreshold(boolean isAutoCalcThreshold) {
		this.isAutoCalcThreshold = isAutoCalcThreshold;
	}

	public int getValidExpertCount() {
		return validExpertCount;
	}

	public void setValidExpertCount(int validExpertCount) {
		this.validExpertCount = validExpertCount;
	}

	/**
	 * Returns the live set rather than a copy, so ids added through it change this context.
	 */
	public Set<Long> getIndexChangeSet() {
		return indexChangeSet;
	}

	public void setIndexChangeSet(Set<Long> indexChangeSet) {
		this.indexChangeSet = indexChangeSet;
	}

	public BigDecimal getSumWeightScore() {
		return sumWeightScore;
	}

	public void setSumWeightScore(BigDecimal sumWeightScore) {
		this.sumWeightScore = sumWeightScore;
	}

	public boolean isEvaluate() {
		return isEvaluate;
	}

	public void setEvaluate(boolean isEvaluate) {
		this.isEvaluate = isEvaluate;
	}

}
