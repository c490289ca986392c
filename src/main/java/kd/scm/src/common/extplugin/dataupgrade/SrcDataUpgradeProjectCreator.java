/*
 * Copies each src_project row's creator into its projectcreator field, for projects in the form's
 * datefrom/dateto range on createtime whose bizstatus is not empty.
 */
package kd.scm.src.common.extplugin.dataupgrade;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

public class SrcDataUpgradeProjectCreator implements IExtPluginHandler {

	@Override
	public void process(ExtPluginContext context) {
		creatorUpgrade(context);
	}

	private static final long serialVersionUID = 1L;

	/**
	 * Gives the projects created in the chosen date range whose bizstatus is not empty their
	 * creator as project creator, and reports their count.
	 */
	private void creatorUpgrade(ExtPluginContext context) {
		IFormView view = context.getView();
		QFilter qfilters = ExtFilterUtils.getDateScopeFilter(context.getView().getModel().getDataEntity(), "datefrom", "dateto", "createtime");
		// Without a date scope, nothing is loaded or changed and no message is shown.
		if(null == qfilters) {
			return;
		}
		qfilters.and("bizstatus", "!=", "");
		DynamicObject[] projects = BusinessDataServiceHelper.load("src_project",
				"id,source,creator,createtime,projectcreator", qfilters.toArray());

		if (projects.length == 0) {
			view.showMessage(ResManager.loadKDString("没有查询到需要更新的数据。", "SrcDataUpgradeProjectCreator_0", "scm-src-common"));
			return;
		}
		for (DynamicObject project : projects) {
			// Overwrites any projectcreator that is already set.
			project.set("projectcreator", project.get("creator"));
		}
		// All loaded projects are saved in one call before the count is reported.
		SaveServiceHelper.save(projects);
		view.showMessage(String.format(ResManager.loadKDString("升级创建 人成功，升级成功条数：%1$s。", "SrcDataUpgradeProjectCreator_1", "scm-src-common"), projects.length));
	}
}
