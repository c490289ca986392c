/*
 * After a score row is verified, calculates its score if verification passed, then writes the
 * row's scored state back to the page.
 */
package kd.scm.src.common.score.verify;

import kd.bos.entity.datamodel.IDataModel;
import kd.scm.src.common.score.ISrcScore;
import kd.scm.src.common.score.SrcScoreContext;
import kd.scm.src.common.score.SrcScoreFacade;

/**
 * 校验后处理：校验通过时计算当前行得分并写回评分行；未通过或无效时当前行为未评分
 */
public class SrcScoreVerifyAfter implements ISrcScore {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcScoreContext context) {
		if (null == context.getCurrentScoreRow()) {
			return;
		}
		if (context.isVerifySucced()) {
			SrcScoreFacade.calculateScore(context);
		}
		IDataModel model = context.getView().getModel();
		int rowIndex = context.getCurrentRowIndex();
		// A row counts as scored only if it passed verification, calculated successfully and was
		// marked by the scorer. Otherwise scorerscored is set to false and the row's score cells
		// are not written.
		boolean scored = context.isVerifySucced() && context.isCalcSucced() && context.isScorerScored();
		model.setValue("scorerscored", scored, rowIndex);
		if (scored) {
			model.setValue("score", context.getScore(), rowIndex);
			model.setValue("scorerscore", context.getScorerScore(), rowIndex);
		}
	}
}
