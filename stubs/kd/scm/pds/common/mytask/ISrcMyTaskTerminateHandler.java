// Stand-in for the shared sourcing module's hook run when my-tasks are terminated.
package kd.scm.pds.common.mytask;

import kd.scm.pds.common.extplugin.IExtendPlugin;

public interface ISrcMyTaskTerminateHandler extends IExtendPlugin {

    void process(SrcMyTaskContext context);
}
