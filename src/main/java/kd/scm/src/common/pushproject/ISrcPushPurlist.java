package kd.scm.src.common.pushproject;

import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 下推项目生成采购清单的扩展处理：its simple name is the registry number of the steps that build each
 * project's purchase list.
 */
public interface ISrcPushPurlist extends IExtPluginHandler {
}
