/*
 * Writes the entered values of page rows not yet marked scored back to their score or evaluation
 * detail records, matched by detail id, and saves them. The detail's scored flag is left
 * unchanged.
 */
package kd.scm.src.common.score.process;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.score.SrcScoreContext;

/**
 * 保存数据：把评分界面上未提交的行已录入的值暂存到评分明细，不置为已评分
 */
public class SrcScoreSaveData implements ISrcScoreSaveData {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcScoreContext context) {
		Map<Long, DynamicObject> rowMap = new HashMap<>(16);
		for (DynamicObject row : context.getView().getModel().getEntryEntity("score_entry")) {
			if (!row.getBoolean("scored")) {
				// Rows are keyed by detailid.id. When two rows share an id, the later row's values
				// are the ones saved.
				rowMap.put(row.getLong("detailid.id"), row);
			}
		}
		// When every row is already scored, nothing is loaded or saved.
		if (rowMap.isEmpty()) {
			return;
		}
		String entityName = context.isEvaluate() ? "src_evaluateanalyse" : "src_scoreanalyse";
		DynamicObject[] detailObjs = BusinessDataServiceHelper.load(entityName,
				DynamicObjectUtil.getSelectfields(entityName, false), new QFilter("id", "in", rowMap.keySet()).toArray());
		for (DynamicObject detailObj : detailObjs) {
			// Each loaded detail was selected by a key of this map, so the lookup always finds a
			// row.
			DynamicObject row = rowMap.get(detailObj.getLong("id"));
			detailObj.set("value", row.getBigDecimal("value"));
			detailObj.set("score", row.getBigDecimal("score"));
			detailObj.set("scorerscore", row.getBigDecimal("scorerscore"));
			detailObj.set("scorerscored", row.getBoolean("scorerscored"));
			detailObj.set("scorerveto", row.getString("scorerveto"));
			detailObj.set("note", row.getString("note"));
		}
		PdsCommonUtils.saveDynamicObjects(detailObjs);
	}
}
