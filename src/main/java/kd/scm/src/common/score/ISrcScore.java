package kd.scm.src.common.score;

import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * 评审打分的处理步骤：每一步读取并填充同一个评分上下文
 */
@SdkPublic
public interface ISrcScore extends IExtendPlugin {

	/**
	 * @param context 评分上下文
	 */
	public void process(SrcScoreContext context);

}
