/*
 * Carries the state shared by the scoring steps: every ISrcScore step reads and writes this one
 * object, from query setup (fields, filter, loaded rows) through per-row index values and
 * calculation to verification and commit. The current-row fields are overwritten as steps move
 * from row to row, while the maps build up across rows. Most fields start as null, zero or false
 * until some step sets them; only the messages, the two success flags and four of the maps have
 * starting values. Getters return the held objects themselves, so a step that changes a returned
 * map or builder changes the context.
 */
package kd.scm.src.common.score;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkPublic;

/**
 * 评审打分上下文
 */
@SdkPublic
public class SrcScoreContext {
	private IFormView view; //评分界面
	private Map<String, Object> paramMap; //界面参数
	/**
	 * evaluate and showMessage start false, so evaluation mode and messages stay off unless a
	 * caller turns them on.
	 */
	private boolean evaluate; //是否评估评分
	private boolean showMessage; //是否提示信息
	/**
	 * projectId holds a single project, while projectSet and scoreTaskSet hold many; both sets
	 * start null, so a step must set them before adding to them.
	 */
	private long projectId; //项目ID
	private Set<Long> projectSet; //项目ID集合
	private Set<Long> scoreTaskSet; //评分任务（标段）ID集合
	/**
	 * billId and supplierId are 0 until they are set.
	 */
	private long billId; //单据ID
	private long supplierId; //供应商ID
	/**
	 * Declared as Object[], so the selected ids are held as whatever boxed type the caller passes;
	 * the array is null until set.
	 */
	private Object[] objects; //选中的明细ID
	/**
	 * One builder is shared through the getter, so each of the several field steps can append to
	 * it; it starts null, so the first of them must set it.
	 */
	private StringBuilder selectFields; //查询字段
	/**
	 * QFilter.and changes the filter in place, so once one filter is set here the several filter
	 * steps can each add conditions to it.
	 */
	private QFilter scoreQFilter; //评分数据过滤条件
	private DynamicObjectCollection scoreObjs; //评分数据
	/**
	 * currentRowIndex starts at 0 and currentScoreRow at null; nothing here keeps the two in step,
	 * so whoever sets one must set the other.
	 */
	private int currentRowIndex; //当前行号
	private DynamicObject currentScoreRow; //当前评分行
	/**
	 * indexId is a long, but indexObjMap is keyed by String, so a lookup must use the id as text,
	 * e.g. 2001 becomes "2001".
	 */
	private long indexId; //指标库ID
	/**
	 * indexF7Id boxes to the Long key of indexRuleMap and is the first part of the valueMap key.
	 */
	private long indexF7Id; //评分指标ID
	private DynamicObject indexObj; //指标库对象
	/**
	 * The value plugin is itself an ISrcScore, so it takes this same context as its only input.
	 */
	private ISrcScore indexPlugin; //指标取值插件
	private String property; //标准属性
	/**
	 * formula starts false, so an index counts as non-formula until a step marks it.
	 */
	private boolean formula; //是否公式指标
	private String scoreMethod; //计分方式
	/**
	 * The BigDecimal ratios, scores and values all start null, so arithmetic on one that has not
	 * been set throws a NullPointerException.
	 */
	private BigDecimal classRatio; //类目占比
	private BigDecimal indexScore; //指标分值
	private BigDecimal indexRatio; //指标得分系数
	private BigDecimal scorerRatio; //评分系数
	private BigDecimal scorerWeight; //评分人权重
	private String txtValue; //文本值
	private BigDecimal numValue; //数值
	private BigDecimal value; //评估值
	private String note; //备注
	/**
	 * The bounds start null; hightValue keeps this spelling in its getter and setter as well, and
	 * callers use those names.
	 */
	private BigDecimal lowValue; //最低值
	private BigDecimal hightValue; //最高值
	/**
	 * Another shared builder: once one step has set it, steps can append calculation detail to it.
	 */
	private StringBuilder sbValue; //计算明细
	private BigDecimal calcValue; //计算值
	/**
	 * calcSucced starts false, while verifySucced and commitSucced start true, so a calculation
	 * counts as failed until a step sets it true.
	 */
	private boolean calcSucced; //计算是否成功
	private BigDecimal score; //得分
	private BigDecimal scorerScore; //评分人得分
	/**
	 * scorerScored and autoScored start false.
	 */
	private boolean scorerScored; //是否已评分
	/**
	 * The veto is held as a String, not a boolean, and is null until set.
	 */
	private String scorerVeto; //否决
	private boolean autoScored; //是否已自动评分
	private DynamicObject[] autoGetValueRows; //自动取值的评分明细
	/**
	 * Unlike the maps below, scorerMap starts null and must be set before anything is put into it.
	 */
	private Map<String, DynamicObject[]> scorerMap; //评委数据

	/**
	 * The messages start empty and the maps start empty, so the steps read their length or
	 * put into them without null checks.
	 */
	private String verifyMessage = ""; //校验信息
	private String commitMessage = ""; //提交信息
	private String autoScoreMessage = ""; //自动评分信息
	private String prepareMessage = ""; //准备信息
	/**
	 * The success flags start true, so a run in which no step reports a failure passes; a failing
	 * step sets its flag to false.
	 */
	private boolean verifySucced = true; //校验是否通过
	private boolean commitSucced = true; //提交是否成功
	/**
	 * Each scoring index id maps to a list of rules, so a step adding the first rule for an id
	 * must create that list.
	 */
	private Map<Long, List<DynamicObject>> indexRuleMap = new HashMap<>(); //评分规则，按评分指标ID
	private Map<String, DynamicObject> indexObjMap = new HashMap<>(); //指标库对象，按指标库ID
	/**
	 * The key joins the scoring index id and the supplier id with an underscore, e.g. 3001 and 42
	 * give "3001_42".
	 */
	private Map<String, Object> valueMap = new HashMap<>(); //指标取值，键：评分指标ID_供应商ID
	/**
	 * Keys are detail ids as text, so a long id must be turned into a String to match.
	 */
	private Map<String, Object> scoreDetailMap = new HashMap<>(); //提交的评分明细，键：明细ID

	public IFormView getView() {
		return view;
	}

	public void setView(IFormView view) {
		this.view = view;
	}

	public Map<String, Object> getParamMap() {
		return paramMap;
	}

	public void setParamMap(Map<String, Object> paramMap) {
		this.paramMap = paramMap;
	}

	public boolean isEvaluate() {
		return evaluate;
	}

	public void setEvaluate(boolean evaluate) {
		this.evaluate = evaluate;
	}

	public boolean isShowMessage() {
		return showMessage;
	}

	public void setShowMessage(boolean showMessage) {
		this.showMessage = showMessage;
	}

	public long getProjectId() {
		return projectId;
	}

	public void setProjectId(long projectId) {
		this.projectId = projectId;
	}

	public Set<Long> getProjectSet() {
		return projectSet;
	}

	public void setProjectSet(Set<Long> projectSet) {
		this.projectSet = projectSet;
	}

	public Set<Long> getScoreTaskSet() {
		return scoreTaskSet;
	}

	public void setScoreTaskSet(Set<Long> scoreTaskSet) {
		this.scoreTaskSet = scoreTaskSet;
	}

	public long getBillId() {
		return billId;
	}

	public void setBillId(long billId) {
		this.billId = billId;
	}

	public long getSupplierId() {
		return supplierId;
	}

	public void setSupplierId(long supplierId) {
		this.supplierId = supplierId;
	}

	public Object[] getObjects() {
		return objects;
	}

	public void setObjects(Object[] objects) {
		this.objects = objects;
	}

	/**
	 * Returns the builder itself, so text appended through it shows up in the context.
	 */
	public StringBuilder getSelectFields() {
		return selectFields;
	}

	public void setSelectFields(StringBuilder selectFields) {
		this.selectFields = selectFields;
	}

	public QFilter getScoreQFilter() {
		return scoreQFilter;
	}

	public void setScoreQFilter(QFilter scoreQFilter) {
		this.scoreQFilter = scoreQFilter;
	}

	public DynamicObjectCollection getScoreObjs() {
		return scoreObjs;
	}

	public void setScoreObjs(DynamicObjectCollection scoreObjs) {
		this.scoreObjs = scoreObjs;
	}

	public int getCurrentRowIndex() {
		return currentRowIndex;
	}

	public void setCurrentRowIndex(int currentRowIndex) {
		this.currentRowIndex = currentRowIndex;
	}

	public DynamicObject getCurrentScoreRow() {
		return currentScoreRow;
	}

	public void setCurrentScoreRow(DynamicObject currentScoreRow) {
		this.currentScoreRow = currentScoreRow;
	}

	public long getIndexId() {
		return indexId;
	}

	public void setIndexId(long indexId) {
		this.indexId = indexId;
	}

	public long getIndexF7Id() {
		return indexF7Id;
	}

	public void setIndexF7Id(long indexF7Id) {
		this.indexF7Id = indexF7Id;
	}

	public DynamicObject getIndexObj() {
		return indexObj;
	}

	public void setIndexObj(DynamicObject indexObj) {
		this.indexObj = indexObj;
	}

	public ISrcScore getIndexPlugin() {
		return indexPlugin;
	}

	public void setIndexPlugin(ISrcScore indexPlugin) {
		this.indexPlugin = indexPlugin;
	}

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public boolean isFormula() {
		return formula;
	}

	public void setFormula(boolean formula) {
		this.formula = formula;
	}

	public String getScoreMethod() {
		return scoreMethod;
	}

	public void setScoreMethod(String scoreMethod) {
		this.scoreMethod = scoreMethod;
	}

	public BigDecimal getClassRatio() {
		return classRatio;
	}

	public void setClassRatio(BigDecimal classRatio) {
		this.classRatio = classRatio;
	}

	public BigDecimal getIndexScore() {
		return indexScore;
	}

	public void setIndexScore(BigDecimal indexScore) {
		this.indexScore = indexScore;
	}

	public BigDecimal getIndexRatio() {
		return indexRatio;
	}

	public void setIndexRatio(BigDecimal indexRatio) {
		this.indexRatio = indexRatio;
	}

	public BigDecimal getScorerRatio() {
		return scorerRatio;
	}

	public void setScorerRatio(BigDecimal scorerRatio) {
		this.scorerRatio = scorerRatio;
	}

	public BigDecimal getScorerWeight() {
		return scorerWeight;
	}

	public void setScorerWeight(BigDecimal scorerWeight) {
		this.scorerWeight = scorerWeight;
	}

	public String getTxtValue() {
		return txtValue;
	}

	public void setTxtValue(String txtValue) {
		this.txtValue = txtValue;
	}

	public BigDecimal getNumValue() {
		return numValue;
	}

	public void setNumValue(BigDecimal numValue) {
		this.numValue = numValue;
	}

	public BigDecimal getValue() {
		return value;
	}

	public void setValue(BigDecimal value) {
		this.value = value;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public BigDecimal getLowValue() {
		return lowValue;
	}

	public void setLowValue(BigDecimal lowValue) {
		this.lowValue = lowValue;
	}

	public BigDecimal getHightValue() {
		return hightValue;
	}

	public void setHightValue(BigDecimal hightValue) {
		this.hightValue = hightValue;
	}

	public StringBuilder getSbValue() {
		return sbValue;
	}

	public void setSbValue(StringBuilder sbValue) {
		this.sbValue = sbValue;
	}

	public BigDecimal getCalcValue() {
		return calcValue;
	}

	public void setCalcValue(BigDecimal calcValue) {
		this.calcValue = calcValue;
	}

	public boolean isCalcSucced() {
		return calcSucced;
	}

	public void setCalcSucced(boolean calcSucced) {
		this.calcSucced = calcSucced;
	}

	public BigDecimal getScore() {
		return score;
	}

	public void setScore(BigDecimal score) {
		this.score = score;
	}

	public BigDecimal getScorerScore() {
		return scorerScore;
	}

	public void setScorerScore(BigDecimal scorerScore) {
		this.scorerScore = scorerScore;
	}

	public boolean isScorerScored() {
		return scorerScored;
	}

	public void setScorerScored(boolean scorerScored) {
		this.scorerScored = scorerScored;
	}

	public String getScorerVeto() {
		return scorerVeto;
	}

	public void setScorerVeto(String scorerVeto) {
		this.scorerVeto = scorerVeto;
	}

	public boolean isAutoScored() {
		return autoScored;
	}

	public void setAutoScored(boolean autoScored) {
		this.autoScored = autoScored;
	}

	public DynamicObject[] getAutoGetValueRows() {
		return autoGetValueRows;
	}

	public void setAutoGetValueRows(DynamicObject[] autoGetValueRows) {
		this.autoGetValueRows = autoGetValueRows;
	}

	public Map<String, DynamicObject[]> getScorerMap() {
		return scorerMap;
	}

	public void setScorerMap(Map<String, DynamicObject[]> scorerMap) {
		this.scorerMap = scorerMap;
	}

	public String getVerifyMessage() {
		return verifyMessage;
	}

	/**
	 * Setting null removes the empty default, and a step that reads this message's length would
	 * then throw.
	 */
	public void setVerifyMessage(String verifyMessage) {
		this.verifyMessage = verifyMessage;
	}

	public String getCommitMessage() {
		return commitMessage;
	}

	public void setCommitMessage(String commitMessage) {
		this.commitMessage = commitMessage;
	}

	public String getAutoScoreMessage() {
		return autoScoreMessage;
	}

	public void setAutoScoreMessage(String autoScoreMessage) {
		this.autoScoreMessage = autoScoreMessage;
	}

	public String getPrepareMessage() {
		return prepareMessage;
	}

	public void setPrepareMessage(String prepareMessage) {
		this.prepareMessage = prepareMessage;
	}

	public boolean isVerifySucced() {
		return verifySucced;
	}

	public void setVerifySucced(boolean verifySucced) {
		this.verifySucced = verifySucced;
	}

	public boolean isCommitSucced() {
		return commitSucced;
	}

	public void setCommitSucced(boolean commitSucced) {
		this.commitSucced = commitSucced;
	}

	public Map<Long, List<DynamicObject>> getIndexRuleMap() {
		return indexRuleMap;
	}

	/**
	 * Replacing a map drops every entry that earlier steps put into the old one; setting null
	 * brings back the need for null checks.
	 */
	public void setIndexRuleMap(Map<Long, List<DynamicObject>> indexRuleMap) {
		this.indexRuleMap = indexRuleMap;
	}

	public Map<String, DynamicObject> getIndexObjMap() {
		return indexObjMap;
	}

	public void setIndexObjMap(Map<String, DynamicObject> indexObjMap) {
		this.indexObjMap = indexObjMap;
	}

	public Map<String, Object> getValueMap() {
		return valueMap;
	}

	/**
	 * Replacing this map loses the index values already gathered under their "index_supplier"
	 * keys.
	 */
	public void setValueMap(Map<String, Object> valueMap) {
		this.valueMap = valueMap;
	}

	public Map<String, Object> getScoreDetailMap() {
		return scoreDetailMap;
	}

	public void setScoreDetailMap(Map<String, Object> scoreDetailMap) {
		this.scoreDetailMap = scoreDetailMap;
	}
}
