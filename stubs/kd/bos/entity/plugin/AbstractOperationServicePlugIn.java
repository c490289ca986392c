// Stand-in for the host platform's operation plug-in base: the events an operation raises.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {

    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // no fields to add by default
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // nothing to do by default
    }
}
