package kd.scm.src.common.negopen;

import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * 供应商协商单审核后续处理接口
 *
 */
@SdkPublic
public interface ISrcNegAuditHandler extends IExtendPlugin {

  /**
   * 审核的后续处理
   *
   * @param context
   *          上下文信息
   */
  public void process(SrcNegOpenContext context);

}
