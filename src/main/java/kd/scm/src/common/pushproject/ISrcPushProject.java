package kd.scm.src.common.pushproject;

import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 下推项目的扩展处理：its simple name is the registry number of the steps that convert the rows and
 * create the projects.
 */
public interface ISrcPushProject extends IExtPluginHandler {
}
