// Stand-in for the shared sourcing module's validator: clears succed and sets the message when
// the bill fails.
package kd.scm.pds.common.validator;

import kd.scm.pds.common.extplugin.IExtendPlugin;

public interface ISrcValidator extends IExtendPlugin {

    void validate(SrcValidatorData context);
}
