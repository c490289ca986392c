/*
 * Copies head-level fields from the source competition object to the target competition object.
 * When the scene config lists fields for "head", those fields are copied with no exclusions, and
 * the context's exclusion set is also replaced with an empty one. Without such a list, every
 * property of the target entity is copied except the context's excluded fields.
 */
package kd.scm.src.common.copycompdata.comm;

import java.util.HashSet;
import java.util.List;

import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 复制竞争头数据
 *
 */
public class SrcCopyCompCopyHeadData implements IExtPluginHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		// 复制竞争头数据
		this.copyCompHeadData(context);
	}

	/**
	 * 复制竞争头数据
	 */
	protected void copyCompHeadData(ExtPluginContext context) {
		// 复制字段
		List<String> properties = (List<String>) context.getSceneEntitykeys().get("head");
		// 添加本场景下的字段
		if (null != properties && properties.size() > 0) {
			// 排除字段置空
			context.setExcludedFields(new HashSet<>());
		} else {
			// 过滤字段为空则复制全部字段
			properties = DynamicObjectUtil.getDynamicAllProperties(context.getTargetCompObj());
		}
		// 复制字段
		PdsCommonUtils.copyDynamicObjectValue(context.getSourceCompObj(), context.getTargetCompObj(), properties,
				context.getExcludedFields(), -1);
		String isSource = PdsCommonUtils.object2String(context.getParamMap().get("issource"), "");
		if (!"2".equals(isSource) && !"3".equals(isSource)) {
		}
	}

}
