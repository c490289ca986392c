/*
 * Fills in the missing project on score suggestion records from the bill each record is linked to.
 * It loads every src_scoresuggestionf7 row whose project is 0 and whose bill's project is above 0,
 * and copies the bill's project id onto the row. All loaded rows are saved in one batch, and the
 * view reports how many were loaded.
 */
package kd.scm.src.common.extplugin.dataupgrade;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 评委评审意见-寻源单据，升级项目id
 *
 */
public class SrcDataUpgradeScoreSuggestion implements IExtPluginHandler {
	
	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		this.upgradeScoreSuggestion(context);
	}

	private void upgradeScoreSuggestion(ExtPluginContext context) {
		
		// Selecting only rows still at 0 whose bill has a real project means a second run finds
		// nothing that is already filled.
		QFilter qfilter = new QFilter("project", QCP.equals, 0);
		qfilter.and("billid.project",QCP.large_than,0);
		DynamicObject[] objs = BusinessDataServiceHelper.load("src_scoresuggestionf7", "id, billid, project", qfilter.toArray());
		for (DynamicObject obj : objs) {
		    obj.set("project", obj.getLong("billid.project.id"));
		}
		SaveServiceHelper.save(objs);
		context.getView().showMessage(String.format(ResManager.loadKDString("评委评审意见F7寻源项目ID，升级成功条数：%1$s。", "SrcDataUpgradeScoreSuggestion_0", "scm-src-common", new Object[0]), objs.length));
	}

}
