package kd.scm.src.common.calc.verify;

import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.sdk.annotation.SdkPublic;

/**
 * 综合计算前置校验扩展点：其简单类名是校验插件的扩展编号。
 */
@SdkPublic
public interface ISrcSynthCalcVerify extends IExtPluginHandler {

}
