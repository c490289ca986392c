/*
 * Passes the context and its bill object to SrcScoreTaskPush.pushScoreTask and stores the returned
 * map as the context's result, discarding whatever result map the context held before.
 */
package kd.scm.src.common.bidopen.afterhandle;

import kd.scm.src.common.bidopen.ISrcBidOpenAfterHandler;
import kd.scm.src.common.bidopen.SrcBidOpenContext;
import kd.scm.src.common.score.SrcScoreTaskPush;

/**
 * 开标后下达评标任务：按开标上下文生成评分任务，结果放回上下文
 */
public class SrcPushScoreTaskHandler implements ISrcBidOpenAfterHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcBidOpenContext context) {
		context.setResultMap(new SrcScoreTaskPush().pushScoreTask(context, context.getBillObj()));
	}
}
