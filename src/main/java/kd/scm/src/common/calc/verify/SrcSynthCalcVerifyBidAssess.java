/*
 * Extension-plugin check that blocks synthesis calculation when bids are scored offline but no
 * score has been entered. It runs only when the plugin filter matches the project's source type
 * and flow. It then checks the scoring type, the manual-score flag and the template components,
 * and finally queries the project's bid-assessment records.
 */
package kd.scm.src.common.calc.verify;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;

public class SrcSynthCalcVerifyBidAssess implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        if (!ExtFilterUtils.isMatchSourceTypeAndSourceFlow(context, this.getClass().getName(), ISrcSynthCalcVerify.class.getSimpleName())) {
            return;
        }

        verifyBidAssess(context);

    }

    /**
     * 线下评标时，校验是否已录入评标得分。
     */
    protected void verifyBidAssess(ExtPluginContext context) {
        DynamicObject billObj = context.getProjectObj();
        // A missing scoring type is treated as "2", so such projects go through the
        // offline-scoring path.
        String scoretype = PdsCommonUtils.object2String(billObj.getString("projectf7.scoretype"), "2");
        boolean ismanualscore = billObj.getBoolean("projectf7.ismanualscore");
        // Only scoring type "2" without manual scoring continues; any other combination passes the
        // check.
        if (!"2".equals(scoretype) || ismanualscore) {
            return;
        }
        List<String> compKeys = TemplateUtil.getCompKeyList(billObj);
        if (!compKeys.contains("src_bidassess_quick")) {
            return;
        }
        QFilter qfilter = new QFilter("billid", "=", SrmCommonUtil.getPkValue(billObj));
        // The same filter is narrowed in place by the and() below. The check fails only when
        // assessment records exist for the project but none has a total score above 0. With no
        // records at all, it passes.
        if (QueryServiceHelper.exists("src_bidassess_biz", qfilter.toArray())) {
            qfilter.and("sumscore", ">", 0);
            if (!QueryServiceHelper.exists("src_bidassess_biz", qfilter.toArray())) {
                context.setMessage(ResManager.loadKDString("线下评标，请录入指标占比和评标得分，再进行综合计算。",
                        "SrcSynthCalcVerifyBidAssess_0", "scm-src-common", new Object[0]));
                context.setSucced(false);
            }
        }
    }
}
