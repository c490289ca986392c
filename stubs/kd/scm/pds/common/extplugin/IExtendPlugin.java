// Stand-in for the shared sourcing module's marker of registered extension handlers.
package kd.scm.pds.common.extplugin;

import java.io.Serializable;

public interface IExtendPlugin extends Serializable {
}
