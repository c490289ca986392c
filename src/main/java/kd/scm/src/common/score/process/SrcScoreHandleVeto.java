/*
 * Paints the score_entry rows whose scorerveto text is exactly "1" in VETO_COLOR.
 */
package kd.scm.src.common.score.process;

import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.scm.src.common.score.ISrcScore;
import kd.scm.src.common.score.SrcScoreContext;

/**
 * 指标否决项状态：评委否决（scorerveto 为 1）的行标红
 */
public class SrcScoreHandleVeto implements ISrcScore {

	private static final long serialVersionUID = 1L;

	public static final String VETO_COLOR = "#FFCCC7";

	@Override
	public void process(SrcScoreContext context) {
		DynamicObjectCollection rows = context.getView().getModel().getEntryEntity("score_entry");
		// Only vetoed rows are repainted; every other row keeps its current colour, so this step
		// never resets a row that is no longer vetoed.
		int[] vetoRows = IntStream.range(0, rows.size()).filter(i -> "1".equals(rows.get(i).getString("scorerveto"))).toArray();
		EntryGrid grid = context.getView().getControl("score_entry");
		grid.setRowBackcolor(VETO_COLOR, vetoRows);
	}
}
