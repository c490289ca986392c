/*
 * Before a submit, runs calculation preparation and verification on each score_entry row the
 * scorer marked as scored. It collects those rows by detail id and records their projects for the
 * summary step.
 */
package kd.scm.src.common.score.result;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.src.common.score.SrcScoreContext;
import kd.scm.src.common.score.SrcScoreFacade;

/**
 * 功能描述：提交前预处理，逐行校验并计算已录入评分的行，放入提交的评分明细（键：明细ID）
 */
public class SrcScoreCommitPrepare implements ISrcScoreHandlePrepare {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcScoreContext context) {
		DynamicObjectCollection rows = context.getView().getModel().getEntryEntity("score_entry");
		// A context submitted again starts from an empty detail map.
		context.getScoreDetailMap().clear();
		Set<Long> projectSet = new HashSet<>(1);
		for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
			DynamicObject row = rows.get(rowIndex);
			// Rows not marked scorerscored are neither checked nor submitted.
			if (!row.getBoolean("scorerscored")) {
				continue;
			}
			context.setCurrentRowIndex(rowIndex);
			context.setCurrentScoreRow(row);
			SrcScoreFacade.prepareCalcData(context);
			SrcScoreFacade.verifyScoreData(context);
			// The first failing row ends the submit with its verify message. Rows already added
			// stay in the detail map, and the project set is not updated.
			if (!context.isVerifySucced()) {
				context.setCommitSucced(false);
				context.setCommitMessage(context.getVerifyMessage());
				return;
			}
			context.getScoreDetailMap().put(row.getString("detailid.id"), row);
			projectSet.add(row.getLong("project.id"));
		}
		context.setProjectSet(projectSet);
	}
}
