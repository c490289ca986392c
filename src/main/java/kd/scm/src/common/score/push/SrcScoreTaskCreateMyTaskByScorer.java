/*
 * Adds the project's scorers to the reference data and sets the score status of their my-task
 * entries. This runs only for non-expert reviews whose bill allows offline-score tasks. Both steps
 * read the component key and project id from the shared context, so the context must already carry
 * them.
 */
package kd.scm.src.common.score.push;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.mytask.SrcMyTaskFacade;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SrcClarifyUtils;
import kd.scm.src.common.score.SrcScoreTaskContext;

/**
 * 通过打分人员生成我的任务<br>
 */
public class SrcScoreTaskCreateMyTaskByScorer implements ISrcScoreTaskPush {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcScoreTaskContext pushTaskCtx) {
	    //专家评审，不处理
	    if (pushTaskCtx.isExpertEvaluate()) {
	        return;
	    }
	    String entityName = pushTaskCtx.getBillObj().getDataEntityType().getName();
	    
	    boolean isCreateMyTaskOfflineScore=true;
	    // 资审
        if ("src_aptitudeaudit".equals(entityName)  || "src_aptitudeaudit2".equals(entityName)) {
        	isCreateMyTaskOfflineScore=SrcMyTaskFacade.isCreateMyTaskOfflineScore(pushTaskCtx.getBillObj(),pushTaskCtx.getBillObj());
		 } else {
        	isCreateMyTaskOfflineScore=SrcMyTaskFacade.isCreateMyTaskOfflineScore(pushTaskCtx.getBillObj(),null);
		}
        // When the facade says no offline-score task is needed, neither the scorers nor the
        // statuses are touched.
        if(!isCreateMyTaskOfflineScore) {
        	return;
        }
	    // 生成打分人的我的任务
		createMyTaskByScorer(pushTaskCtx);
		setMyTaskScoreStatus(pushTaskCtx);
	}

	private void createMyTaskByScorer(SrcScoreTaskContext pushTaskCtx) {
		SrcClarifyUtils.addScorerToReference(pushTaskCtx.getConfigCompKeyF7(), pushTaskCtx.getProjectId(),
				"src_project_reference");
	}
	
	/**
	 * 设置我的任务的打分状态
	 * @param pushTaskCtx
	 */
	private void setMyTaskScoreStatus(SrcScoreTaskContext pushTaskCtx) {

		QFilter qFilter = new QFilter("billid", "=", pushTaskCtx.getProjectId());
		// 获取配置分录id
		DynamicObjectCollection dynmicObjColl = QueryServiceHelper.query(pushTaskCtx.getConfigCompKeyF7(), "id",
				new QFilter[] { qFilter });
        // No config entry rows for this project means there is nothing to update, so the status
        // call is skipped.
        if(dynmicObjColl.size() == 0)return;
		Set<Long> bidConfigEntryIds = dynmicObjColl.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
		// 中间参数不传
		SrcClarifyUtils.setMyTaskScoreStatus(
				PdsCommonUtils.buildSet(new Long[] { Long.valueOf(pushTaskCtx.getProjectId()) }), bidConfigEntryIds,
				null, null);
	}
}
