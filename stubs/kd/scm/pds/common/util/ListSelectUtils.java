// Stand-in for the shared sourcing module's list-selection helpers.
package kd.scm.pds.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;

public class ListSelectUtils {

    /** The entry-row ids of the rows selected in the page's list (control billlistap). */
    public static Set<Long> getListSelectEntryPrimaryKeys(IFormView view) {
        BillList list = view.getControl("billlistap");
        Set<Long> ids = new LinkedHashSet<>();
        for (ListSelectedRow row : list.getSelectedRows()) {
            if (row.getEntryPrimaryKeyValue() != null) {
                ids.add(PdsCommonUtils.object2Long(row.getEntryPrimaryKeyValue()));
            }
        }
        return ids;
    }
}
