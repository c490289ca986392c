/*
 * Builds a new SrcScoreContext for a scoring page, holding the view, its custom show parameters,
 * whether the page entity is an evaluation score, and the project id taken from the projectid
 * parameter.
 */
package kd.scm.src.common.score;

import kd.bos.form.IFormView;
import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 评分上下文初始化：从评分界面取界面参数、项目及是否评估评分
 */
public class SrcScoreInitContext implements IExtendPlugin {

	private static final long serialVersionUID = 1L;

	public SrcScoreContext createScoreContext(IFormView view) {
		SrcScoreContext context = new SrcScoreContext();
		context.setView(view);
		context.setParamMap(view.getFormShowParameter().getCustomParams());
		context.setEvaluate(SrcScoreFacade.isEvaluateScore(view.getEntityId()));
		// 界面参数指定项目时只取该项目的评分数据
		context.setProjectId(PdsCommonUtils.object2Long(context.getParamMap().get("projectid")));
		return context;
	}
}
