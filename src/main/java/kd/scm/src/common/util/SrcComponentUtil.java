package kd.scm.src.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * 单据组件的公共方法：组件页面的页面ID由组件页面按组件标识放入缓存
 */
public class SrcComponentUtil {

	/**
	 * 单据中组件的页面，组件页面未打开时为空
	 */
	public static IFormView getComponentView(IFormView view, String compKey) {
		String compPageId = SrcAppCache.get(compKey, String.class, view);
		return null == compPageId ? null : view.getView(compPageId);
	}

	/**
	 * 单据中组件页面的数据，组件页面未打开时为空
	 */
	public static DynamicObject getComponentObj(IFormView view, String compKey) {
		IFormView compView = getComponentView(view, compKey);
		return null == compView ? null : compView.getModel().getDataEntity(true);
	}
}
