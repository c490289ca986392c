package kd.scm.src.common.notice;

import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.sdk.annotation.SdkPublic;

/**
 * 通知供应商的扩展点：按“单据标识_操作标识_类名”注册的插件在通知供应商时执行
 */
@SdkPublic
public interface SrcNotifySupplierHandler extends IExtPluginHandler {

}
