/*
 * Resets the scoring result on every row of the score_entry entry once a score bill has been
 * copied: value, score, scorerscore and note become null, scorerscored and scored become false,
 * and scorerveto is set to "9".
 */
package kd.scm.src.common.score.process;

import kd.bos.entity.datamodel.IDataModel;
import kd.scm.src.common.score.ISrcScore;
import kd.scm.src.common.score.SrcScoreContext;

/**
 * 评分单据复制后处理：复制出的评分行不带原单的评分结果
 */
public class SrcScoreAfterCopy implements ISrcScore {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcScoreContext context) {
		IDataModel model = context.getView().getModel();
		for (int rowIndex = 0; rowIndex < model.getEntryRowCount("score_entry"); rowIndex++) {
			model.setValue("value", null, rowIndex);
			model.setValue("score", null, rowIndex);
			model.setValue("scorerscore", null, rowIndex);
			model.setValue("scorerscored", Boolean.FALSE, rowIndex);
			model.setValue("scored", Boolean.FALSE, rowIndex);
			model.setValue("scorerveto", "9", rowIndex);
			model.setValue("note", null, rowIndex);
		}
	}
}
