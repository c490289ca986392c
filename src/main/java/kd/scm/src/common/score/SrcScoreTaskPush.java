/*
 * Runs one scoring-task push from bid-opening data and reports the outcome in a two-key map with
 * succed and message. A context is obtained from the plugin factory and filled from the bill and
 * the opening context. Facade steps then run in order: init, push, save, then auto-scoring, scorer
 * status update and an optional message. The run stops going forward at the first step that leaves
 * the context's success flag false.
 */
package kd.scm.src.common.score;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.src.common.bidopen.SrcBidOpenContext;
import kd.scm.src.common.score.push.SrcScoreTaskFacade;

/**   
 * @描述 计分单据推送层总入口类
 */
public class SrcScoreTaskPush implements Serializable{
	
	private static final long serialVersionUID = -1244549210184643012L;

	/**
	 * @param openContext 推送容器
	 * @param billObj	单据主对象
	 * @return 推送结果（succed、message）
	 */
	public Map<String, Object> pushScoreTask(SrcBidOpenContext openContext, DynamicObject billObj) {
		
		// Preset to false, so the early return after a failed init reports failure.
		Map<String, Object> resultMap = new HashMap<>(2);
		resultMap.put("succed", false);
		
		// 推送总容器
		SrcScoreTaskContext context = (SrcScoreTaskContext) ExtPluginFactory.getInstance()
				.getExtPluginInstance(SrcScoreTaskContext.class.getSimpleName(), SrcScoreTaskContext.class.getName());
		
		// These values are set before any facade call, so every step works on the same filled-in
		// context.
		context.setBillObj(billObj);
		context.setView(openContext.getView());
		context.setOperation(openContext.getOperation());
		context.setOperateKey(openContext.getOperateKey());
		context.setSelectedRowDatas(openContext.getSelectedRowDatas());
		// 上下文容器初始化
		SrcScoreTaskFacade.initContext(context);
		
		// If init fails, pushing and saving are skipped, and only init's message is returned.
		if(!context.isSucced()) {
			
			resultMap.put("message", context.getMessage());			
			return resultMap;
		}
		
		// 推送入口
		SrcScoreTaskFacade.pushScoreTask(context);
		
		// 成功则保存计分任务单
		if(context.isSucced()) {
			
			SrcScoreTaskFacade.saveScoreTask(context);

			// 未生成计分任务单时视为失败
			if(context.getScoreTaskBillNum() == 0) {
				// Zero saved bills counts as failure, and the log text becomes the message. When
				// no message exists yet, the message becomes the log builder itself.
				context.setSucced(false);
				context.setMessage(context.getLogMessage());
			}
			
			if(context.isSucced()) {
				
				// 自动计分处理
				SrcScoreTaskFacade.autoScoreHandle(context);
				
				// 计分人任务状态更新
				SrcScoreTaskFacade.updateScorerTaskStatus(context);
				
                // 计分类别为1时发送计分任务消息
                if ("1".equals(context.getScoreType())) {
                    // The bill type passed here comes from the view's entity id through
                    // getBillType.
                    SrcScoreFacade.sendScoreTaskMessage(context.getBillObj(), getBillType(openContext.getView()), openContext.getOperation());
                }
			}
		}
		// This reflects the last state of the flag, so a failure in save or in the zero-bill check
		// is reported even though the later steps did not run.
		resultMap.put("succed", context.isSucced());
		resultMap.put("message", context.getMessage());
		return resultMap;
	}

    /**
     * Maps the three aptitude-audit and expert-evaluation entity ids to themselves. A null view or
     * any other id gives "src_scorertask"; for example, a view for "src_aptitudeaudit2" yields
     * "src_aptitudeaudit2".
     */
    private String getBillType(IFormView view) {
        String billType = "src_scorertask";
        if (Objects.isNull(view)) {
            return billType;
        }
        String entityId = view.getEntityId();
        if (Objects.equals(entityId,"src_aptitudeaudit")) {
            billType = "src_aptitudeaudit";
        } else if (Objects.equals(entityId,"src_aptitudeaudit2")) {
            billType = "src_aptitudeaudit2";
        } else if (Objects.equals(entityId,"src_expertevaluate")) {
            billType = "src_expertevaluate";
        }
        return billType;
    }
}
