// Stand-in for the shared supplier-management module's merged rows: from a row index, that many
// rows share the cells of the merged columns.
package kd.scm.common.tableconfig.model;

import java.util.List;

public class TableRowMergeModel {

    private final int rowIndex;

    private final int rowCount;

    private final List<String> columnKeys;

    public TableRowMergeModel(int rowIndex, int rowCount, List<String> columnKeys) {
        this.rowIndex = rowIndex;
        this.rowCount = rowCount;
        this.columnKeys = columnKeys;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getRowCount() {
        return rowCount;
    }

    public List<String> getColumnKeys() {
        return columnKeys;
    }
}
