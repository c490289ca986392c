// Stand-in for the supplier side's tender-bill audit step: runs the context's operation (audit or
// unaudit) on the bill.
package kd.scm.pds.common.tndaudit;

import kd.scm.pds.common.util.PdsCommonUtils;

public class TndBillAuditOperation implements ITndBillAuditHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(TndBillAuditContext context) {
        PdsCommonUtils.doOperation(context.getBillObj(), context.getOperationKey());
    }
}
