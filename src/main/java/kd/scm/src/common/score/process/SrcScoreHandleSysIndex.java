/*
 * Locks the value cell of every score_entry row whose index is auto-scored or a formula.
 * isSystemIndex is the shared test, and SrcScoreHandleManIndex also uses it to leave those rows
 * alone.
 */
package kd.scm.src.common.score.process;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.src.common.score.ISrcScore;
import kd.scm.src.common.score.SrcScoreContext;

/**
 * 系统指标、公式指标状态控制：自动评分和公式指标的值由系统计算，不能录入
 */
public class SrcScoreHandleSysIndex implements ISrcScore {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcScoreContext context) {
		DynamicObjectCollection rows = context.getView().getModel().getEntryEntity("score_entry");
		for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
			if (isSystemIndex(rows.get(rowIndex))) {
				// Cells are only ever locked here, never opened, so rows that are not system rows
				// keep whatever state other steps give them.
				context.getView().setEnable(Boolean.FALSE, rowIndex, "value");
			}
		}
	}

	/**
	 * 自动评分或公式指标的评分行
	 */
	public static boolean isSystemIndex(DynamicObject row) {
		return row.getBoolean("isautoscore") || row.getBoolean("index.isformula");
	}
}
