/*
 * Resets a project's evaluation data when bid opening is redone. process hands the context to
 * deleteOldData, which resolves the project id once and then runs seven steps in a fixed order.
 * Score tasks get status "E", and the summary, suggestion and result records are deleted. Config
 * entry statuses are set back to "A", supplier push flags go back to "0", and index rows lose
 * their billid link. Each step is a protected method that takes the view and project id, so a
 * subclass can override one step without changing the sequence.
 */
package kd.scm.src.common.bidopen.bidopencomm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.bidopen.ISrcBidOpenHandler;
import kd.scm.src.common.bidopen.SrcBidOpenContext;

/**
 * @Description 开标后，评标业务相关的数据还原及删除公共类
 */
public class SrcBidOpenOldDataDelete implements ISrcBidOpenHandler {
	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcBidOpenContext context) {
		deleteOldData(context);
	}

	/**
	 * @Description 重开时删除原评分数据等
	 * @return void
	 **/
	protected void deleteOldData(SrcBidOpenContext context) {
		IFormView view = context.getView();
		// A positive id on the context wins; otherwise the primary key of the view's bill is used,
		// so a context id of 0 falls back to the open bill.
		long projectId =context.getProjectId()>0L?context.getProjectId(): SrmCommonUtil.getPkValue(view.getModel().getDataEntity());

		// 将非标准投标基准进度评分任务表的单据状态置为已删除;
		invalidScoreTask(view, projectId);
		// 删除单据 评标汇总 单据
		deleteScoreSummary(view, projectId);
		// 删除评标意见
		deleteSuggestion(view, projectId);
		// 删除评标结果
		deleteScoreResult(view, projectId);
		// 将投标记录的评标资格结果恢复为未评;
		updateAptitudeConfig(view, projectId);
		// 将投标记录的推送评标状态置为未推送
		updateTenderSupplier(view, projectId);
		// 将清空评标记录的投标记录字段信息;
		setIndexF7BillidNull(view, projectId);
	}

	/**
	 * @Description 将非标准投标基准进度评分任务表的单据状态置为已删除
	 * @return void
	 **/
	protected void invalidScoreTask(IFormView view, long projectId) {
		// Only this project's tasks whose index base type is neither "4" nor "7" are loaded, and
		// tasks already at "E" are skipped so they are not saved again.
		QFilter taskFilter = new QFilter("project", QCP.equals, projectId);
		taskFilter.and("indextype.basetype", QCP.not_equals, "4");
		taskFilter.and("indextype.basetype", QCP.not_equals, "7");
		taskFilter.and("bizstatus", QCP.not_equals, "E");
		DynamicObject[] rows = BusinessDataServiceHelper.load("src_scoretask", "bizstatus", taskFilter.toArray());
		// Returns early when nothing matches, so no save call is made.
		if (rows.length == 0) {
			return;
		}
		for (DynamicObject row : rows) {
			row.set("bizstatus", "E");
		}
		// All loaded tasks are saved together after each row has been marked.
		PdsCommonUtils.saveDynamicObjects(rows);

	}

	/**
	 * @Description 删除单据 评标汇总 单据
	 * @return void
	 **/
	protected void deleteScoreSummary(IFormView view, long projectId) {
		QFilter tecFilter = new QFilter("billid", QCP.equals, projectId);
		// Deletes every summary record whose billid equals the project id, with no further
		// conditions.
		DeleteServiceHelper.delete("src_bidassess_tec", tecFilter.toArray());
	}


	protected void deleteSuggestion(IFormView view, long projectId) {
		// The filter reaches through the billid reference to its project and base type, so
		// suggestions on base types "4" and "7" are kept.
		QFilter sugFilter = new QFilter("billid.project", QCP.equals, projectId);
		sugFilter.and("billid.basetype", QCP.not_equals, "4");
		sugFilter.and("billid.basetype", QCP.not_equals, "7");
		DeleteServiceHelper.delete("src_scoresuggestionf7", sugFilter.toArray());

		String billId = new StringBuilder().append(String.valueOf(projectId)).append('_').append("1").toString();
		QFilter qfilters = new QFilter("finterid", QCP.equals, billId);
		qfilters.and("fattachmentpanel", QCP.equals, "attachmentpanel");
		qfilters.and("fbilltype", QCP.equals, "src_scoresuggestion");
	}

	protected void deleteScoreResult(IFormView view, long projectId) {
		QFilter bizFilter = new QFilter("billid", QCP.equals, projectId);
		// Deletes every result record whose billid equals the project id.
		DeleteServiceHelper.delete("src_bidassess_biz", bizFilter.toArray());
	}

	protected void updateAptitudeConfig(IFormView view, long projectId) {
		QFilter configFilter = new QFilter("billid", QCP.equals, projectId);
		// Only the entrystatus field is loaded, and rows already at "A" are left out of the load.
		configFilter.and("entrystatus", QCP.not_equals, "A");
		DynamicObject[] rows = BusinessDataServiceHelper.load("src_bidopenconfig", "entrystatus", configFilter.toArray());
		for (DynamicObject row : rows) {
			row.set("entrystatus", "A");
		}
		PdsCommonUtils.saveDynamicObjects(rows);
	}

	protected void updateTenderSupplier(IFormView view, long projectId) {
		QFilter qFilter = new QFilter("billid", QCP.equals, projectId);
		// Only rows currently pushed ("1") are loaded and set to "0".
		qFilter.and("isbidpush", QCP.equals, "1");
		DynamicObject[] rows = BusinessDataServiceHelper.load("src_bidopensupplier", "isbidpush", qFilter.toArray());
		for (DynamicObject row : rows) {
			row.set("isbidpush", "0");
		}
		PdsCommonUtils.saveDynamicObjects(rows);
	}

	protected void setIndexF7BillidNull(IFormView view, long projectId) {
		QFilter indexfilter = new QFilter("billid", QCP.equals, projectId);
		indexfilter.and("indextype.basetype", QCP.not_equals, "4");
		indexfilter.and("indextype.basetype", QCP.not_equals, "7");
		// Only billid is loaded; setting it to null detaches the index row from the project but
		// keeps the row itself.
		DynamicObject[] rows = BusinessDataServiceHelper.load("src_indexf7", "billid", indexfilter.toArray());
		for (DynamicObject row : rows) {
			row.set("billid", null);
		}
		PdsCommonUtils.saveDynamicObjects(rows);
	}
}
