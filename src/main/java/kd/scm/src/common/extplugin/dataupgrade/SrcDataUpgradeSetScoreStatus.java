/*
 * Resets the score status of my-task records for sourcing projects chosen on the upgrade form.
 * When the form's project field is set, only that project id is used; otherwise src_project rows
 * are picked by billdate within the date range, with both ends included. The collected ids go to
 * SrcClarifyUtils.setMyTaskScoreStatus with the other three arguments null. A message then reports
 * how many distinct projects were passed.
 */
package kd.scm.src.common.extplugin.dataupgrade;

import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.SrcClarifyUtils;

/**
 * 重置我的任务的评分状态
 */
public class SrcDataUpgradeSetScoreStatus implements IExtPluginHandler {
	
	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		this.setScoreStatus(context);
	}

	private void setScoreStatus(ExtPluginContext context) {
		IFormView view = context.getView();
		Date datefrom = view.getModel().getDataEntity().getDate("datefrom");
		Date dateto = view.getModel().getDataEntity().getDate("dateto");
		DynamicObject projectObj = view.getModel().getDataEntity().getDynamicObject("project");
		
		QFilter qfilters = null;
		if(null == projectObj) {//根据时间过滤
			// A missing bound or an end date before the start date stops the run with a prompt.
			// Equal dates are accepted and select a single day.
			if(null == datefrom || null == dateto || dateto.before(datefrom)) {
				view.showMessage(ResManager.loadKDString("请正确填写开始日期、截止日期。", "SrcDataUpgradeSetScoreStatus_0", "scm-src-common", new Object[0]));
				return;
			}
			qfilters = new QFilter("billdate", QCP.large_equals, datefrom);
			qfilters.and("billdate", QCP.less_equals, dateto);
		}else {//根据项目过滤
			qfilters = new QFilter("id", QCP.equals, projectObj.getLong("id"));
		}
		
		DynamicObjectCollection rows = QueryServiceHelper.query("src_project", "id", qfilters.toArray());
		// When no project matches, nothing is reset and no message is shown.
		if(rows.size() == 0) {
			return;
		}
		
		Set<Long> projectIdSet = rows.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
		// Passing a set means a project id is sent only once, and its size is the count shown to
		// the user.
		SrcClarifyUtils.setMyTaskScoreStatus(projectIdSet, null, null, null);
		view.showMessage(String.format(ResManager.loadKDString("重置我的任务的评分状态成功，更新寻源项目数：%1$s。", "SrcDataUpgradeSetScoreStatus_1", "scm-src-common", new Object[0]), projectIdSet.size()));
	}

}
