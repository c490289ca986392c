/*
 * Blocks a return for rescoring while bid records are past draft. For scoring of none of the audit
 * kinds, it loads the projects' src_bidassess records whose status is submitted, audited or
 * closed. It drops those exempt by open type or by a scorer task node, then fails the context with
 * the remaining project numbers.
 */
package kd.scm.src.common.score.analyse;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.src.common.score.SrcScoreContext;
import kd.scm.src.common.util.SrcBidCompTplUtil;

/**
 * @description 评标评分统计结果详情页-退回重评提交验证单据状态是否被改变
 */
public class SrcVerifyBidAssessStatus implements ISrcScoreReturnVerify {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcScoreContext context) {
        // The audit kinds skip this check entirely.
        if (null == getAptitudeName(context)) {
            verifyBidAssessStatus(context);
        }
    }

    private void verifyBidAssessStatus(SrcScoreContext context) {
        Set<Long> projectIds = getProjectIdSet(context);
        Set<String> baseTypes = getBaseTypes(context);
        // Project ids from the scorer rows serve as src_bidassess ids.
        QFilter qfilters = new QFilter("id", "in", projectIds);
        qfilters.and("billstatus", "in", getStatusSet());
        DynamicObject[] rows = BusinessDataServiceHelper.load(
            "src_bidassess", getSelectFields(), qfilters.toArray());
        if (null == rows || rows.length == 0) {
            return;
        }
        Set<String> projectNo = new HashSet<>(1);
        for (DynamicObject row : rows) {
            // 获取当前流程节点配置
            long sourceFlowId = SrmCommonUtil.getPkValue(row.getDynamicObject("srctype"));
            // The per-record flag isOthOpenByBiz, read from the flow configuration with false as
            // default, decides which base types count below.
            boolean isOthOpenByBiz = ExtParameterUtils.convertToBoolen(
                ExtParameterUtils.getExtParameterValueById(
                    "pds_flowconfig", sourceFlowId, "isOthOpenByBiz", Boolean.FALSE, SrmCommonUtil.getPkValue(row)));
            String openType = row.getString("opentype");
            // For open type "2" or "4" the record is skipped unless the base types include "1",
            // or, with the flag false, "1" or "3". For example, base types {"3"} skip it when the
            // flag is true but keep it checked when false.
            if (("2".equals(openType) || "4".equals(openType))
                && !(isOthOpenByBiz ? baseTypes.contains("1") : baseTypes.contains("1") || baseTypes.contains("3")))
            {// 开标方式为2或4时，评分任务不含需校验的类型则跳过
                continue;
            }

            // A record where SrcBidCompTplUtil.hasNode finds a src_scorertask node is skipped as
            // well.
            if (SrcBidCompTplUtil.hasNode(row, "src_scorertask")) {
                continue;
            }
            projectNo.add(row.getString("billno"));
        }
        
        // Any remaining project number fails verification, and the message formats the whole set
        // of numbers into one string.
        if (projectNo != null && projectNo.size() > 0) {
            context.setVerifySucced(false);
            context.setVerifyMessage(String.format(ResManager.loadKDString(
                "项目编号:%1$s，开技术标已提交或审核，不允许 退回重评。", "SrcVerifyBidAssessStatus_0", "scm-src-common", new Object[0]),
                projectNo));
        }
    }
}
