package kd.scm.src.common.bidopen;

import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * 开标前的准备处理，如开标提示信息
 */
@SdkPublic
public interface ISrcBidOpenPrepare extends IExtendPlugin {

	/**
	 * @param context 开标上下文
	 */
	public void process(SrcBidOpenContext context);

}
