/*
 * Extension-plugin check that blocks synthesis calculation until bid opening reaches the required
 * state. It reads whether opening is per package and whether it is per supplier. It then builds
 * two filters on the project: one for records with the technical or business part opened, and one
 * for valid-package records with either part still unopened. The template's opening component and
 * those two flags decide which table and filter are queried; the first failing branch sets the
 * message and returns.
 */
package kd.scm.src.common.calc.verify;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.util.SrcPurListUtil;

public class SrcSynthCalcVerifyBidOpen implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        if (!ExtFilterUtils.isMatchSourceTypeAndSourceFlow(context, this.getClass().getName(), ISrcSynthCalcVerify.class.getSimpleName())) {
            return;
        }

        //是否按标包开标。
        boolean isOpenByPackage = context.getProjectObj().getBoolean("projectf7.isbypackage");
        //判断是否分供应商开标
        boolean isOpenBySupplier = PdsCommonUtils.isOpenBySupplier(context.getProjectObj());
        //过滤有效标包
        Set<Long> validPackageIds = SrcPurListUtil.getValidPackageIds(context.getProjectId());
        //获取模板中的所有组件
        List<String> allCompKeyList = TemplateUtil.getAllCompKeyListByTplEntry(context.getProjectObj());
        //开标成功的过滤
        QFilter openFilter = new QFilter("billid", "=", context.getProjectId());
        // The or() is grouped inside the and(), so a record counts as opened when either the
        // technical or the business part is "1".
        openFilter.and(new QFilter("istecopen", "=", "1").or("isbizopen", "=", "1"));
        //未开标的过滤
        QFilter unopenFilter = new QFilter("billid", "=", context.getProjectId());
        unopenFilter.and(new QFilter("istecopen", "=", "0").or("isbizopen", "=", "0"));
        // Only packages returned by getValidPackageIds are considered, so unopened records of
        // other packages do not block the calculation.
        unopenFilter.and("package", "in", validPackageIds);

        //开标组件
        if (!isOpenBySupplier && allCompKeyList.contains("src_bidopen_open")) {


            // Without package-level opening, every valid package must be open, so a single
            // unopened record fails the check. With package-level opening, one opened record is
            // enough.
            if (!isOpenByPackage) {
                if (QueryServiceHelper.exists("src_bidopenpackage", unopenFilter.toArray())) {
                    context.setSucced(false);
                    context.setMessage(ResManager.loadKDString("还有未开标的项目或标段，不允许综合计算。", "SrcSynthCalcVerifyBidOpen_0", "scm-src-common"));
                    return;
                }
            } else {
                if (!QueryServiceHelper.exists("src_bidopenpackage", openFilter.toArray())) {
                    context.setSucced(false);
                    context.setMessage(ResManager.loadKDString("没有已开标的项目或标段，不允许综合计算。", "SrcSynthCalcVerifyBidOpen_1", "scm-src-common"));
                    return;
                }
            }
        }
        //分供应商开标组件
        if (isOpenBySupplier && allCompKeyList.contains("src_supplier_open")) {
            // Per-supplier opening is checked against the supplier-opening table with the same
            // opened filter, and at least one opened record is required.
            if (!QueryServiceHelper.exists("src_supplieropen", openFilter.toArray())) {
                context.setSucced(false);
                context.setMessage(ResManager.loadKDString("没有已开标的项目或标段，不允许综合计算。", "SrcSynthCalcVerifyBidOpen_1", "scm-src-common"));
                return;
            }
        }
    }
}
