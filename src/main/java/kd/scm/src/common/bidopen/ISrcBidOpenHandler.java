package kd.scm.src.common.bidopen;

import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * 开标处理：开标文件、采购清单、开标状态及开标界面的处理
 */
@SdkPublic
public interface ISrcBidOpenHandler extends IExtendPlugin {

	/**
	 * @param context 开标上下文
	 */
	public void process(SrcBidOpenContext context);

}
