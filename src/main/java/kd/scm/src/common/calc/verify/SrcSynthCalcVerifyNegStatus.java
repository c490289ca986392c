/*
 * Extension-plugin check that refuses synthesis calculation while any of the project's negotiation
 * bills is unopened. When the plugin filter matches, it queries negotiation bills for the project
 * whose quote-opened flag is "0". On any hit, it passes a localized message to getUnSuccedResult
 * and returns.
 */
package kd.scm.src.common.calc.verify;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * @Description 判断是否允许综合计算，如果存在未开标的议价单不允许综合计算。
 **/
public class SrcSynthCalcVerifyNegStatus implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        if (!ExtFilterUtils.isMatchSourceTypeAndSourceFlow(context, this.getClass().getName(), ISrcSynthCalcVerify.class.getSimpleName())) {
            return;
        }

        QFilter qfilter = new QFilter("project", "=", context.getProjectId());
        qfilter.and("isquotebidopen", "=", "0");

        if (QueryServiceHelper.exists("src_negotiatebill", qfilter.toArray())) {
            getUnSuccedResult(context, ResManager.loadKDString("该项目关联的议价单没有全部开标，请先开标处理后，再综合计算。",
                    "SrcSynthCalcVerifyNegStatus_0", "scm-src-common"));
            return;
        }

    }

}
