/*
 * Colours score_entry rows by the scorerscored flag. Rows the scorer has scored get SCORED_COLOR
 * and all other rows get UNSCORED_COLOR.
 */
package kd.scm.src.common.score.process;

import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.scm.src.common.score.ISrcScore;
import kd.scm.src.common.score.SrcScoreContext;

/**
 * 指标打分分数状态：未录入评分的行标色，已录入的恢复底色
 */
public class SrcScoreHandleScoreStatus implements ISrcScore {

	private static final long serialVersionUID = 1L;

	public static final String UNSCORED_COLOR = "#FFF2E8";

	public static final String SCORED_COLOR = "#FFFFFF";

	@Override
	public void process(SrcScoreContext context) {
		DynamicObjectCollection rows = context.getView().getModel().getEntryEntity("score_entry");
		EntryGrid grid = context.getView().getControl("score_entry");
		// The two index arrays split the rows with no overlap, so every row is repainted on each
		// call. A row whose flag is cleared again goes back to the unscored colour.
		grid.setRowBackcolor(SCORED_COLOR,
				IntStream.range(0, rows.size()).filter(i -> rows.get(i).getBoolean("scorerscored")).toArray());
		grid.setRowBackcolor(UNSCORED_COLOR,
				IntStream.range(0, rows.size()).filter(i -> !rows.get(i).getBoolean("scorerscored")).toArray());
	}
}
