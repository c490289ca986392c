package kd.scm.src.common.score.prepare;

/**
 * 评分数据的查询字段
 */
public class SrcScoreGetFields implements ISrcScoreGetFields {

	private static final long serialVersionUID = 1L;

	@Override
	public void buildSelectFields(StringBuilder selectFields) {
		selectFields.append("id as detailid,project,org,billid,entryid,index,supplier,suppliercode,scorer,agent,indexweight,indexscore,")
			.append("scorerweight,value,score,scorerscore,scorerscored,scorerveto,note,reason,scored,isautoscore");
	}
}
