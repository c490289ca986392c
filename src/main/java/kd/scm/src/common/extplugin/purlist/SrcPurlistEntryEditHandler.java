package kd.scm.src.common.extplugin.purlist;

import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.sdk.annotation.SdkPublic;

/**
 * 采购清单行编辑的扩展点：按其类名注册的插件在采购清单行编辑时执行
 */
@SdkPublic
public interface SrcPurlistEntryEditHandler extends IExtPluginHandler {

}
