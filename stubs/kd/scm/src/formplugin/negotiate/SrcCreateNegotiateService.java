// Stand-in for the sourcing form module's negotiation-bill creation service: makes the project's
// next negotiation bill, with the chosen purchase-list rows by component (objsMap), through this
// project's own SrcNegotiateUtil.createNegotiateBill, and hands back its id or the failure.
package kd.scm.src.formplugin.negotiate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.src.common.util.SrcNegotiateUtil;

public class SrcCreateNegotiateService implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        DynamicObject lastNegBill = SrcNegotiateUtil.getNegBillObj(context.getProjectId());
        StringBuilder errorMessage = new StringBuilder();
        String billId = SrcNegotiateUtil.createNegotiateBill(context, null, context.getObjsMap(), "src_negotiatebill",
                String.valueOf(context.getProjectId()), lastNegBill == null ? null : lastNegBill.getString("turns"),
                false, errorMessage);
        if ("0".equals(billId)) {
            context.setSucced(false);
            context.setMessage(errorMessage);
        } else {
            context.setBillId(Long.parseLong(billId));
        }
    }
}
