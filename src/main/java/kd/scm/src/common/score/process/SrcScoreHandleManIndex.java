/*
 * Opens or locks the value cell of each manually entered score_entry row according to its scored
 * flag: unscored rows can be edited, scored rows cannot.
 */
package kd.scm.src.common.score.process;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.src.common.score.ISrcScore;
import kd.scm.src.common.score.SrcScoreContext;

/**
 * 手动打分指标状态控制：评委未提交的手动指标可以录入值，已提交的不能
 */
public class SrcScoreHandleManIndex implements ISrcScore {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcScoreContext context) {
		DynamicObjectCollection rows = context.getView().getModel().getEntryEntity("score_entry");
		for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
			DynamicObject row = rows.get(rowIndex);
			// System and formula rows are skipped, so this step never reopens a value cell that
			// SrcScoreHandleSysIndex locks.
			if (!SrcScoreHandleSysIndex.isSystemIndex(row)) {
				context.getView().setEnable(!row.getBoolean("scored"), rowIndex, "value");
			}
		}
	}
}
