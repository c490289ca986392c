package kd.scm.src.common.bidopen.applyopen;

import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.sdk.annotation.SdkPublic;

/**
 * 创建开标申请单：填充上下文中的目标单据（src_bidopenapply）
 */
@SdkPublic
public interface ISrcCreateBidOpenApply extends IExtPluginHandler {

}
