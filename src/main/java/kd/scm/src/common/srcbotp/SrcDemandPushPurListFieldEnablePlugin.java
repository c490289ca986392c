/*
 * Form plugin that sets whether purchase list entry fields can be edited, based on the parent
 * project form. With neither a linked apply nor a demand source, the material, quantity, unit,
 * category and related fields stay editable; otherwise they are locked. When they are locked, the
 * template import and copy-row buttons show only if the linked demand is not quoted by item.
 */
package kd.scm.src.common.srcbotp;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

public class SrcDemandPushPurListFieldEnablePlugin implements IExtPluginHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		IFormView view = context.getView();
		IFormView parentView = view.getParentView();

		// Without a parent view there is no project to read, so the form is left as it is.
		if (Objects.isNull(parentView)) {
			return;
		}
		DynamicObject applyObj = parentView.getModel().getDataEntity().getDynamicObject("srcapply");
		DynamicObject demandObj = parentView.getModel().getDataEntity().getDynamicObject("source");

		// 无需求将可以输入物料，有需求将默认带出物料，但不可修改
		if (Objects.isNull(demandObj) && Objects.isNull(applyObj)) {
			view.setEnable(Boolean.TRUE, -1,
					new String[] { "material", "materialnane", "qty", "unit", "category", "ispresent" });
		} else {
			view.setEnable(Boolean.FALSE, -1,
					new String[] { "material", "materialnane", "qty", "unit", "category", "ispresent" });

			// 需求公告按照明细报价时，隐藏从模板带入和复制行按钮，否则反之
			// 申购申请关联申购申请恒为true
			boolean isByItem = true;
			if (!Objects.isNull(demandObj)) {
				isByItem = demandObj.getBoolean("sceneitem");
			}
			// For example, a demand with sceneitem false shows both buttons, and one with
			// sceneitem true hides them.
			view.setVisible(!isByItem, new String[] { "importbtn", "copyentryrow" });
		}

	}

}
