/*
 * Locks the note and veto cells of each score_entry row whose scored flag is set, and opens them
 * on every other row.
 */
package kd.scm.src.common.score.process;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.src.common.score.ISrcScore;
import kd.scm.src.common.score.SrcScoreContext;

/**
 * 评委单据状态控制：评委已提交（已评分）的行不能再修改备注和否决项
 */
public class SrcScoreHandleScorer implements ISrcScore {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcScoreContext context) {
		DynamicObjectCollection rows = context.getView().getModel().getEntryEntity("score_entry");
		for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
			context.getView().setEnable(!rows.get(rowIndex).getBoolean("scored"), rowIndex, "note", "scorerveto");
		}
	}
}
