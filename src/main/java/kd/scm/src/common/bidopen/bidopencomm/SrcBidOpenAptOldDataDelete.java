/*
 * Replaces the reset steps inherited from SrcBidOpenOldDataDelete with versions filtered to
 * qualification review data of one project: score tasks are set to E, suggestions and result rows
 * deleted, config entries set back to A, supplier push flags set to 0 and index rows detached. The
 * view's entity picks the review, src_aptitudeaudit giving base type 4 and flag isaptpush, any
 * other entity giving type 7 and isaptpush2.
 */
package kd.scm.src.common.bidopen.bidopencomm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.util.SrcAptitudeUtils;

/**
 * @Description 资审重新下达前，资审评审相关的数据还原及删除：与开标的评审数据还原相同，只处理资审的数据
 */
public class SrcBidOpenAptOldDataDelete extends SrcBidOpenOldDataDelete {
	private static final long serialVersionUID = 1L;

	/**
	 * 资审评分维度：资格审查为4，二次资格审查为7
	 */
	private String getAptBaseType(IFormView view) {
		// Every entity other than src_aptitudeaudit falls to 7, so a view of any other entity is
		// treated as the second review.
		return "src_aptitudeaudit".equals(view.getEntityId()) ? "4" : "7";
	}

	@Override
	protected void invalidScoreTask(IFormView view, long projectId) {
		QFilter taskFilter = new QFilter("project", QCP.equals, projectId);
		taskFilter.and("indextype.basetype", QCP.equals, getAptBaseType(view));
		// Tasks already at E are left out, so a rerun loads and saves only tasks still active, and
		// only bizstatus is loaded.
		taskFilter.and("bizstatus", QCP.not_equals, "E");
		DynamicObject[] rows = BusinessDataServiceHelper.load("src_scoretask", "bizstatus", taskFilter.toArray());
		for (DynamicObject row : rows) {
			row.set("bizstatus", "E");
		}
		PdsCommonUtils.saveDynamicObjects(rows);
	}

	@Override
	protected void deleteScoreSummary(IFormView view, long projectId) {
		// 资审没有评标汇总
	}

	@Override
	protected void deleteSuggestion(IFormView view, long projectId) {
		QFilter sugFilter = new QFilter("billid.project", QCP.equals, projectId);
		sugFilter.and("billid.basetype", QCP.equals, getAptBaseType(view));
		DeleteServiceHelper.delete("src_scoresuggestionf7", sugFilter.toArray());
	}

	@Override
	protected void deleteScoreResult(IFormView view, long projectId) {
		// This filter has no base type: the two reviews are told apart only by the F7 entity key
		// that SrcAptitudeUtils picks from the view.
		DeleteServiceHelper.delete(SrcAptitudeUtils.getAptitudeResultF7Key(view), new QFilter("billid", QCP.equals, projectId).toArray());
	}

	@Override
	protected void updateAptitudeConfig(IFormView view, long projectId) {
		QFilter configFilter = new QFilter("billid", QCP.equals, projectId);
		// Entries already at A are skipped, so running the reset twice rewrites nothing.
		configFilter.and("entrystatus", QCP.not_equals, "A");
		DynamicObject[] rows = BusinessDataServiceHelper.load(SrcAptitudeUtils.getAptitudeConfigF7Key(view), "entrystatus", configFilter.toArray());
		for (DynamicObject row : rows) {
			row.set("entrystatus", "A");
		}
		PdsCommonUtils.saveDynamicObjects(rows);
	}

	@Override
	protected void updateTenderSupplier(IFormView view, long projectId) {
		String pushField = "src_aptitudeaudit".equals(view.getEntityId()) ? "isaptpush" : "isaptpush2";
		QFilter qFilter = new QFilter("billid", QCP.equals, projectId);
		qFilter.and(pushField, QCP.equals, "1");
		DynamicObject[] rows = BusinessDataServiceHelper.load("src_bidopensupplier", pushField, qFilter.toArray());
		for (DynamicObject row : rows) {
			row.set(pushField, "0");
		}
		PdsCommonUtils.saveDynamicObjects(rows);
	}

	@Override
	protected void setIndexF7BillidNull(IFormView view, long projectId) {
		QFilter indexfilter = new QFilter("billid", QCP.equals, projectId);
		indexfilter.and("indextype.basetype", QCP.equals, getAptBaseType(view));
		DynamicObject[] rows = BusinessDataServiceHelper.load("src_indexf7", "billid", indexfilter.toArray());
		for (DynamicObject row : rows) {
			// The index rows are kept and only detached from the project by clearing billid.
			row.set("billid", null);
		}
		PdsCommonUtils.saveDynamicObjects(rows);
	}
}
