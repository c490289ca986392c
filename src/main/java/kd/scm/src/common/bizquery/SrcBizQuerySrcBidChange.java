/*
 * Business-query button for bid change bills. It gathers the apply, demand, demand number and
 * project ids related to the current bill, builds one OR filter over the bid change fields that
 * can point at them, and opens the bid change list in a new main tab, or shows a tip when nothing
 * matches.
 */
package kd.scm.src.common.bizquery;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsProjectIdUtils;

/**
 * 采购变更单的业务查询按钮
 */
public class SrcBizQuerySrcBidChange implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        // 同时考虑采购申请、采购需求和采购项目上的源单、来源对象
        Set<Long> applyIds = new HashSet<>();
        Set<Long> demandIds = new HashSet<>();
        Set<String> demandNos = new HashSet<>();
        Set<Long> projectIds = new HashSet<>();
        // The helper fills the four empty sets passed in, which become the in-lists below.
        PdsProjectIdUtils.getAllRelatedBillIds(context, applyIds, demandIds, demandNos, projectIds);

        // 生成过滤条件
        QFilter qfilters = new QFilter("project", "in", projectIds);
        // Conditions are joined with OR, so a bid change matches if any one link hits the
        // collected ids, whether direct or through its project's source apply or source demand.
        qfilters.or("apply", "in", applyIds);
        qfilters.or("demand", "in", demandIds);
        qfilters.or("demand.billno", "in", demandNos);
        qfilters.or("project.srcapply", "in", applyIds);
        qfilters.or("project.source", "in", demandIds);

        // An existence check runs first so that an empty list is never opened; the same filter is
        // then passed to the list page.
        if (!QueryServiceHelper.exists("src_bidchange", qfilters.toArray())) {
            context.getView().showTipNotification(ResManager.loadKDString("无符合条件的记录。", "SrcBizQuerySrcBidChange_0", "scm-src-common",  new Object[0]));
            return;
        }

        // 打开列表
        OpenFormUtils.openListPage(context.getView(), "src_bidchange", ShowType.MainNewTabPage, null, qfilters, null);
    }
}
