/*
 * Declares the one hook that every score-task generation step implements; each step receives and
 * changes one shared SrcScoreTaskContext.
 */
package kd.scm.src.common.score.push;

import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.scm.src.common.score.SrcScoreTaskContext;
import kd.sdk.annotation.SdkPublic;

/**
 * <p>
 * 在生成打分任务时,支持在打分任务生成各个环节执行特定的服务插件动作。
 */
@SdkPublic
public interface ISrcScoreTaskPush extends IExtendPlugin {

	public void process(SrcScoreTaskContext pushTaskCtx);
}
