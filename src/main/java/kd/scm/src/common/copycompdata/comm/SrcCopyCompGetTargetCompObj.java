/*
 * Sets the context's target component to the target bill's component for the current key. The
 * component is looked up by the bill's entity name and primary key, and is created when it is
 * absent.
 */
package kd.scm.src.common.copycompdata.comm;

import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.ComponentUtils;

/**
 * 获取目标竞争数据：目标单据上当前组件标识的组件，没有时新建
 *
 */
public class SrcCopyCompGetTargetCompObj implements IExtPluginHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		context.setTargetCompObj(ComponentUtils.getOrCreateCompData(context.getTargetObj().getDataEntityType().getName(),
				context.getTargetObj().getPkValue(), context.getCurrentCompKey()));
	}
}
