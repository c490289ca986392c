package kd.scm.src.common.bidopen;

import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * 开标后处理：项目开标状态、下达评标任务及综合评标计算
 */
@SdkPublic
public interface ISrcBidOpenAfterHandler extends IExtendPlugin {

	/**
	 * @param context 开标上下文
	 */
	public void process(SrcBidOpenContext context);

}
