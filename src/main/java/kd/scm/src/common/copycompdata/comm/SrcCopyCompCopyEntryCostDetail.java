/*
 * Copies the cost-estimate record of one competition row onto its newly copied row, using the row
 * pair the entry copier leaves on the context. A cost-estimate record shares its id with the row
 * it belongs to, so the existence checks and the load use row ids directly. The copy runs only
 * when the project enables cost estimates, the target row has none and the source row has one. The
 * record is then cloned, relinked to the target project and row, and its template components are
 * cloned under it.
 */
package kd.scm.src.common.copycompdata.comm;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsCostDetailUtils;
import kd.scm.pds.common.util.TemplateUtil;

/**
 * 复制竞争表体成本测算
 *
 */
public class SrcCopyCompCopyEntryCostDetail implements IExtPluginHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		if (this.isEnableCostDetail(context)) {
			this.copyCompEntryCostDetail(context);
		}
	}

	/**
	 * 是否复制成本测算
	 * <p>
	 * 项目成本测算启用并且目标竞争原行上没有成本测算，源竞争原行上有成本测算时
	 * </p>
	 * 
	 * @param context
	 * @return
	 */
	protected boolean isEnableCostDetail(ExtPluginContext context) {
		String isEnableCostDetail = PdsCostDetailUtils.isEnableCostDetail(context.getSourceObj().getDynamicObject("projectf7"));
		// Any flag value other than "1", including null, stops the copy.
		if (!"1".equals(isEnableCostDetail)) {
			return false;
		}
		QFilter qfilter = new QFilter("id", "=", context.getTargetRow().getLong("id"));
		if (QueryServiceHelper.exists("src_costdetail", qfilter.toArray())) {
			return false;
		}
		qfilter = new QFilter("id", "=", context.getSourceRow().getLong("id"));
		if (!QueryServiceHelper.exists("src_costdetail", qfilter.toArray())) {
			return false;
		}
		return true;
	}

	/**
	 * 复制成本测算
	 * 
	 * @param context
	 */
	protected void copyCompEntryCostDetail(ExtPluginContext context) {
		DynamicObject sourceCostObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(context.getSourceRow().getLong("id")),
				"src_costdetail");
		DynamicObject targetCostObj = (DynamicObject) OrmUtils.clone(sourceCostObj, true, true);
		Set<String> excludedFields = context.getExcludedFields();
		// Template is removed from the exclusions so the cloned record keeps the source template.
		excludedFields.remove("template");
		PdsCommonUtils.cleanExcludedFieldValue(targetCostObj, excludedFields);
		targetCostObj.set("project_id", context.getTargetObj().getPkValue());
		// The clone takes the target row's primary key as its own id, which matches the one-row
		// lookup in isEnableCostDetail.
		targetCostObj.set("id", context.getTargetRow().getPkValue());
		targetCostObj.set("purlist_id", context.getTargetRow().getPkValue());
		List<String> compKeys = TemplateUtil.getCompKeyList(sourceCostObj);
		// With no component keys the method returns before any save, so neither the cloned record
		// nor any component is stored.
		if (compKeys == null || compKeys.size() == 0) {
			return;
		}
		List<DynamicObject> newCompObjList = new ArrayList<DynamicObject>(compKeys.size());
		for (String compKey : compKeys) {
			if (null != TemplateUtil.getCompData(targetCostObj, compKey)) {
				// 如果已经存在则不用复制了
				continue;
			}
			DynamicObject compObj = TemplateUtil.getCompData(sourceCostObj, compKey);
			if (null == compObj) {
				continue;
			}
			DynamicObject newCompObj = (DynamicObject) OrmUtils.clone(compObj, true, true);
			// Each component gets a fresh primary key and is pointed at the cloned record through
			// parentid and pentitykey.
			PdsCommonUtils.setPrimaryKey(newCompObj);
			newCompObj.set("parentid", targetCostObj.getPkValue());
			newCompObj.set("pentitykey", targetCostObj.getDataEntityType().getName());
			newCompObj.set("origin", "1");
			// Type "3" components reference a parent entry, so that link is rebuilt from the
			// source component onto the new one.
			if ("3".equals(newCompObj.getString("type"))) {
				PdsCostDetailUtils.setParentEntryId(compObj, newCompObj);
			}
			newCompObjList.add(newCompObj);
		}
		// The cost record is saved only together with at least one new component.
		if (newCompObjList.size() > 0) {
			PdsCommonUtils.saveDynamicObjects(targetCostObj);
			PdsCommonUtils.saveDynamicObjects(newCompObjList);
		}
	}
}
