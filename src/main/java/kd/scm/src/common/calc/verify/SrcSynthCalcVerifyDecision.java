/*
 * Extension-plugin check that refuses synthesis calculation once the project's decision bill is
 * audited. When the plugin filter matches, it looks for a decision record whose status equals the
 * audit value; finding one fails the context with a localized message.
 */
package kd.scm.src.common.calc.verify;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 根据定标单的单据状态判断是否允许综合计算。
 */
public class SrcSynthCalcVerifyDecision implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        if (!ExtFilterUtils.isMatchSourceTypeAndSourceFlow(context, this.getClass().getName(), ISrcSynthCalcVerify.class.getSimpleName())) {
            return;
        }

        // The decision bill is matched on its own id, using the project id as the key value.
        QFilter decisionFilters = new QFilter("id", "=", context.getProjectId());
        decisionFilters.and("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        if (QueryServiceHelper.exists("src_decision", decisionFilters.toArray())) {
            //定标单已经审核，不允许综合计算。
            context.setSucced(false);
            context.setMessage(ResManager.loadKDString("定标单已经审核，不允许综合计算。", "SrcSynthCalcVerifyDecision_0", "scm-src-common"));
        }
    }
}
