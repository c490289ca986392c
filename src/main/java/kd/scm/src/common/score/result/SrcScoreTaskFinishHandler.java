/*
 * When a task terminates, builds a score context from the terminated task's project and package
 * ids and runs each commit-score hook from the factory's list over it, in list order.
 */
package kd.scm.src.common.score.result;

import java.util.List;

import kd.scm.pds.common.mytask.ISrcMyTaskTerminateHandler;
import kd.scm.pds.common.mytask.SrcMyTaskContext;
import kd.scm.src.common.score.ISrcScore;
import kd.scm.src.common.score.SrcScoreContext;
import kd.scm.src.common.score.SrcScoreFactory;

/**
 * 功能描述：任务终止时执行评分提交Hook
 * 
 */
public class SrcScoreTaskFinishHandler implements ISrcMyTaskTerminateHandler {
	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcMyTaskContext args) {
		// With no project there is nothing to commit, so no context is built and no hook runs.
		if (null == args.getProjectIds() || args.getProjectIds().size() == 0) {
			return;
		}
		
		SrcScoreContext context = new SrcScoreContext();
		context.setProjectSet(args.getProjectIds());
		context.setScoreTaskSet(args.getPackageIds());
		
		List<ISrcScore> scoreInstances = SrcScoreFactory.getCommitScoreInstances();
		for (ISrcScore scoreInstance : scoreInstances) {
			scoreInstance.process(context);
		}
	}

}
