/*
 * Extension-plugin check that blocks synthesis calculation until scoring tasks are issued and
 * finished. It returns early unless all of these hold: the source class is "C011401", the scoring
 * type is not "2", the source type is neither public bidding nor electronic reverse auction,
 * scoring is not manual, and the template has the bid-opening configuration component. Two checks
 * then run in order. First, if an opening configuration with a scheme exists and business score
 * tasks are needed, some task not in status "E" must exist. Second, no task of a valid package may
 * be in a status other than "D" or "E".
 */
package kd.scm.src.common.calc.verify;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.util.SrcBidAssessUtils;
import kd.scm.src.common.util.SrcPurListUtil;

/**
 * 判断评标任务是否已下达并完成评分，否则不允许综合计算
 */
public class SrcSynthCalcVerifyScoreTask implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        if (!ExtFilterUtils.isMatchSourceTypeAndSourceFlow(context, this.getClass().getName(), ISrcSynthCalcVerify.class.getSimpleName())) {
            return;
        }

        String sourceclass = context.getProjectObj().getString("projectf7.sourceclass.number");
        if (!"C011401".equals(sourceclass)) {
            return;
        }

        /** 评分方式为评标价，不校验 **/
        String scoreType = context.getProjectObj().getString("projectf7.scoretype");
        if ("2".equals(scoreType)) {
            return;
        }

        /** 公开竞价、电子反拍不校验 **/
        String sourcetype = context.getProjectObj().getString("projectf7.sourcetype.number");
        if (SourceTypeEnums.getValues(new String[]{SourceTypeEnums.VIE.getValue(), SourceTypeEnums.ELECTRONIC_AUCTION.getValue()}).contains(sourcetype)) {
            return;
        }

        /** 人工评审不校验 **/
        boolean isManualScore = context.getProjectObj().getBoolean("projectf7.ismanualscore");
        if (isManualScore) {
            return;
        }

        List<String> allCompKeyList = TemplateUtil.getAllCompKeyListByTplEntry(context.getProjectObj());
        if (!allCompKeyList.contains("src_bidopen_config")) {
            return;
        }

        // 场景一
        QFilter openConfigFilter = new QFilter("billid", "=", context.getProjectId());
        // Only a configuration with a scheme value above 0 triggers the issue check; otherwise the
        // code goes straight to the completion check.
        openConfigFilter.and("scheme", ">", 0);
        if (QueryServiceHelper.exists("src_bidopenconfig", openConfigFilter.toArray())) {
            //无需下达商务评分任务时退出校验
            if(SrcBidAssessUtils.isUnNeedPushBizScoreTask(context.getProjectId())){
                return;
            }
            // 校验评分任务是否已下达。
            QFilter scoreTaskFilter = new QFilter("project", "=", context.getProjectId());
            // Both qualification flags must be "0" in both checks, so qualification-review tasks
            // are ignored.
            scoreTaskFilter.and("isaptitude", "=", "0");
            scoreTaskFilter.and("isaptitude2", "=", "0");
            scoreTaskFilter.and("bizstatus", "!=", "E");

            if (!QueryServiceHelper.exists("src_scoretask", scoreTaskFilter.toArray())) {
                context.setSucced(false);
                context.setMessage(ResManager.loadKDString("评标任务未下达，不允许综合计算。", "SrcSynthCalcVerifyScoreTask_0", "scm-src-common"));
                return;
            }
        }

        // 场景二
        Set<Long> validPackageIds = SrcPurListUtil.getValidPackageIds(context.getProjectId());
        QFilter taskFilter = new QFilter("project", "=", context.getProjectId());
        // A task is treated as finished only in status "D" or "E". Any valid-package task in
        // another status means scoring is unfinished, and the check fails.
        taskFilter.and("bizstatus", "!=", "D");
        taskFilter.and("bizstatus", "!=", "E");
        taskFilter.and("isaptitude", "=", "0");
        taskFilter.and("isaptitude2", "=", "0");
        taskFilter.and("package", "in",validPackageIds);
        if (QueryServiceHelper.exists("src_scoretask", taskFilter.toArray())) {
            // 任务未完成评分给出提示。
            context.setSucced(false);
            context.setMessage(ResManager.loadKDString("评标任务未完成评分，不允许综合计算。", "SrcSynthCalcVerifyScoreTask_1", "scm-src-common"));
            return;
        }
    }
}
