package kd.scm.src.common.srcbotp;

import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 下推项目后的扩展处理：its simple name is the registry number of the steps run on each pushed project.
 */
public interface ISrcProjectBotpExtHandler extends IExtPluginHandler {
}
