package kd.scm.src.common.negopen;

import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * @Descrip 协商开标前的准备处理
 *
 */
@SdkPublic
public interface ISrcNegOpenPrepare extends IExtendPlugin {

  /**
   *
   * @param context
   *          上下文信息
   */
  public void process(SrcNegOpenContext context);

}
