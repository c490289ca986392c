package kd.scm.src.common.negopen;

import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 *
 * @Descrip 供应商协商开标时的后续处理
 *
 */
@SdkPublic
public interface ISrcNegOpenHandler extends IExtendPlugin {

  /**
   * 开标的后续处理
   * 
   * @param context
   *          上下文信息
   */
  public void process(SrcNegOpenContext context);

}
