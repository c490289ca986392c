// Stand-in for the shared sourcing module's cost-detail creation: the cost-detail bill (the
// context's entity) of the purchase-list row (the context's bill id) is created when it does not
// exist yet, with the row's project and the id of the row.
package kd.scm.pds.common.costdetail;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsCostDetailUtils;

public class PdsCostDetailCreateBill implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        if (QueryServiceHelper.exists(context.getEntityId(), context.getBillId())) {
            return;
        }
        DynamicObject costDetail = BusinessDataServiceHelper.newDynamicObject(context.getEntityId());
        costDetail.set("id", context.getBillId());
        costDetail.set("purlist", context.getBillId());
        costDetail.set("project", SrmCommonUtil.getPkValue(PdsCostDetailUtils.getProjectObjFromView(context.getView())));
        costDetail.set("billstatus", "A");
        PdsCommonUtils.saveDynamicObjects(costDetail);
    }
}
