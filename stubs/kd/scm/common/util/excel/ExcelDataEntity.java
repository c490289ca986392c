// Stand-in for the shared supplier-management module's sheet of an Excel export or import: the
// column keys, the header, the cells by row (row 0 is the header), the coloured header columns,
// the cell comments and the value lists. No file is written or read.
package kd.scm.common.util.excel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ExcelDataEntity {

    private List<String> columnKeyList = new ArrayList<>();

    private boolean addColumnKeyToHeader = true;

    private String title;

    private final Map<Integer, List<Object>> rows = new TreeMap<>();

    private List<Integer> coloredColumns = new ArrayList<>();

    private final Map<String, String> comments = new HashMap<>();

    private final Map<String, List<String>> cellRanges = new HashMap<>();

    public List<String> getColumnKeyList() {
        return columnKeyList;
    }

    public void setColumnKeyList(List<String> columnKeyList) {
        this.columnKeyList = columnKeyList;
    }

    public boolean isAddColumnKeyToHeader() {
        return addColumnKeyToHeader;
    }

    public void setAddColumnKeyToHeader(boolean addColumnKeyToHeader) {
        this.addColumnKeyToHeader = addColumnKeyToHeader;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setExcelHeader(List<String> header) {
        rows.put(0, new ArrayList<>(header));
    }

    public List<Object> getExcelHeader() {
        return getRow(0);
    }

    /** Starts an empty row of the sheet (there is one sheet). */
    public void createRow(int sheet, int rowIndex) {
        rows.put(rowIndex, new ArrayList<>());
    }

    public List<Object> getRow(int rowIndex) {
        return rows.computeIfAbsent(rowIndex, key -> new ArrayList<>());
    }

    /** The rows below the header, in order. */
    public List<List<Object>> getDataRows() {
        List<List<Object>> dataRows = new ArrayList<>();
        for (Map.Entry<Integer, List<Object>> row : rows.entrySet()) {
            if (row.getKey() > 0) {
                dataRows.add(row.getValue());
            }
        }
        return dataRows;
    }

    public List<Integer> getColoredColumns() {
        return coloredColumns;
    }

    public void setColoredColumns(List<Integer> coloredColumns) {
        this.coloredColumns = coloredColumns;
    }

    public Map<String, String> getComments() {
        return comments;
    }

    public Map<String, List<String>> getCellRanges() {
        return cellRanges;
    }
}
