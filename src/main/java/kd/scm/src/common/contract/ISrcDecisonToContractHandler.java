/*
 * Defines the extension hook that gets an ExtPluginContext when a sourcing decision is carried
 * into a contract.
 */
package kd.scm.src.common.contract;

import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface ISrcDecisonToContractHandler extends IExtendPlugin {
    void process(ExtPluginContext extPluginContext);
}
