/*
 * Puts into the context the source bill's component for the current component key, so that later
 * copy steps can read it from getSourceCompObj.
 */
package kd.scm.src.common.copycompdata.comm;

import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.TemplateUtil;

/**
 * 获取源竞争数据：源单据上当前组件标识的组件，没有时为空
 *
 */
public class SrcCopyCompGetSourceCompObj implements IExtPluginHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		context.setSourceCompObj(TemplateUtil.getCompData(context.getSourceObj(), context.getCurrentCompKey()));
	}
}
