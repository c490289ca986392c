/*
 * Extension plugin contract: each implementation receives a SrcNegOpenContext through one process
 * method.
 */
package kd.scm.src.common.negopen;

import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * @Descrip 供应商协商单反审核后续处理器，反审后需要进行的操作放在此处
 *
 */
@SdkPublic
public interface ISrcNegUnAuditHandler extends IExtendPlugin {

  public void process(SrcNegOpenContext context);

}
