// Stand-in for the shared supplier-management module's marked cell (e.g. a winner): row and column.
package kd.scm.common.tableconfig.model;

public class TableCellConfigModel {

    private String columnKey;

    private int rowIndex;

    public String getColumnKey() {
        return columnKey;
    }

    public void setColumnKey(String columnKey) {
        this.columnKey = columnKey;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }
}
