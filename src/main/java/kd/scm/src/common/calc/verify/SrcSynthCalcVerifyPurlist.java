/*
 * Extension-plugin check that blocks synthesis calculation when the project's purchase list has no
 * opened rows. It applies only if the template includes the bid-opening or the supplier-opening
 * component. In that case it needs at least one purchase-list row whose entry status is at or
 * above the opened value.
 */
package kd.scm.src.common.calc.verify;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.TemplateUtil;

/**
 * 判断是否允许综合计算，如果采购清单是未开标分录状态，不允许综合计算。
 *
 */
public class SrcSynthCalcVerifyPurlist implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        if (!ExtFilterUtils.isMatchSourceTypeAndSourceFlow(context, this.getClass().getName(), ISrcSynthCalcVerify.class.getSimpleName())) {
            return;
        }
        List<String> allCompKeyList = TemplateUtil.getAllCompKeyListByTplEntry(context.getProjectObj());
        // Templates with neither opening component skip the query and pass.
        if (allCompKeyList.contains("src_bidopen_open") || allCompKeyList.contains("src_supplier_open")) {
            QFilter qfilter = new QFilter("project", "=", context.getProjectId());
            // The >= comparison lets rows whose status value is above the opened value also
            // satisfy the check.
            qfilter.and("entrystatus", ">=", ProjectStatusEnums.OPENED.getValue());
            if (!QueryServiceHelper.exists("src_purlistf7", qfilter.toArray())) {
                context.setSucced(false);
                context.setMessage(ResManager.loadKDString("采购清单分录未开标，不允许综合计算。", "SrcSynthCalcVerifyPurlist_0", "scm-src-common"));
                return;
            }
        }

    }

}
