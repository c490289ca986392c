// Stand-in for the shared supplier-management module's entry calculator: recalculates the fields of
// an entry row that depend on the one that changed.
package kd.scm.common.util.cal;

import kd.bos.entity.datamodel.IDataModel;

public interface ICal {

    void proChanged(IDataModel model, String entryKey, String propertyName);
}
