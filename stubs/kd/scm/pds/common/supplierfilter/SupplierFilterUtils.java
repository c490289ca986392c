// Stand-in for the shared sourcing module's supplier F7 filters.
package kd.scm.pds.common.supplierfilter;

import kd.bos.form.field.events.BeforeF7SelectEvent;

public class SupplierFilterUtils {

    /** Lets the supplier list show every supplier, not only those of the user's own scope. */
    public static void addShowAllSupFilter(BeforeF7SelectEvent evt) {
        evt.getFormShowParameter().setCustomParam("isshowallsupplier", Boolean.TRUE);
    }
}
