/*
 * Finds a component's page through the bill's cache by the component key and reads that page's
 * data. It can also look up the component's title in the templates of a business node.
 */
package kd.scm.src.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单据组件的公共方法：组件页面的页面ID由组件页面按组件标识放入缓存
 */
public class SrcComponentUtil {

	/**
	 * 单据中组件的页面，组件页面未打开时为空
	 */
	public static IFormView getComponentView(IFormView view, String compKey) {
		String compPageId = SrcAppCache.get(compKey, String.class, view);
		// When no page id is cached, the result is null and the view is never asked.
		return null == compPageId ? null : view.getView(compPageId);
	}

	/**
	 * 单据中组件页面的数据，组件页面未打开时为空
	 */
	public static DynamicObject getComponentObj(IFormView view, String compKey) {
		IFormView compView = getComponentView(view, compKey);
		return null == compView ? null : compView.getModel().getDataEntity(true);
	}

	/**
	 * 单据模板中组件的标题：业务节点为该单据的模板（pds_tplconfig）中该组件行的组件名称，没有时为空
	 */
	public static String getCompTitleByBidComp(String parentEntityKey, String compKey) {
		QFilter filter = new QFilter("biznode.number", "=", parentEntityKey);
		for (DynamicObject template : BusinessDataServiceHelper.load("pds_tplconfig", "compentry", filter.toArray())) {
			for (DynamicObject row : template.getDynamicObjectCollection("compentry")) {
				// Rows with an empty component name are passed over. The first named row of the
				// first template that has one wins, in load order.
				if (compKey.equals(row.getString("bizobject")) && !row.getString("component.name").isEmpty()) {
					return row.getString("component.name");
				}
			}
		}
		return null;
	}
}
