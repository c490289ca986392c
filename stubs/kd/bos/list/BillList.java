// Stand-in for the host platform's bill list control: the listed entity and the rows selected in it
// (the last one is the current row).
package kd.bos.list;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.orm.DataStore;

public class BillList extends Control {

    private final String entityName;

    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public BillList(String key, String entityName) {
        super(key);
        this.entityName = entityName;
    }

    public MainEntityType getEntityType() {
        return DataStore.type(entityName);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRows.isEmpty() ? null : selectedRows.get(selectedRows.size() - 1);
    }
}
