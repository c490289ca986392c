// Stand-in for the shared sourcing module's tender-bill audit step, registered in pds_extplugin under
// ITndBillAuditHandler and run on a bill's audit or unaudit.
package kd.scm.pds.common.tndaudit;

import kd.scm.pds.common.extplugin.IExtendPlugin;

public interface ITndBillAuditHandler extends IExtendPlugin {

    void process(TndBillAuditContext context);
}
