/*
 * Appends the fixed score-detail field list, with id read as detailid, to the shared select-field
 * builder. It does nothing when the builder already contains that exact list.
 */
package kd.scm.src.common.score.prepare;

/**
 * 评分数据的查询字段
 */
public class SrcScoreGetFields implements ISrcScoreGetFields {

	private static final long serialVersionUID = 1L;

	private static final String FIELDS = "id as detailid,project,org,billid,entryid,index,supplier,suppliercode,scorer,agent,indexweight,indexscore,"
		+ "scorerweight,value,score,scorerscore,scorerscored,scorerveto,note,reason,scored,isautoscore";

	/**
	 * The page reloads after a submit with the list it already holds, so the fields are added once.
	 */
	@Override
	public void buildSelectFields(StringBuilder selectFields) {
		if (selectFields.indexOf(FIELDS) < 0) {
			selectFields.append(FIELDS);
		}
	}
}
