// Stand-in for the shared sourcing module's Excel export and import of a component's entry: the
// framework part. export() fills a sheet (columns, header, one row an entry row); upload() reads
// a sheet back: each data row is matched to an entry row by the unique columns, its cells are
// converted (base data by number, "是"/"否", numbers, dates), and it updates that row or, when
// rows may be added, becomes a new one; the rows that are not taken are reported on the page.
package kd.scm.pds.common.exandimport;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.excel.ExcelDataEntity;

public class BillExAndImportImpl {

    private IFormView view;

    /** The cells of each data row being imported, by column index. */
    protected List<Map<Integer, String>> dataRows = new ArrayList<>();

    private List<String> uniqueColumnList;

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    /** The entry that is exported and imported. */
    public String getEntryKey() {
        return "entryentity";
    }

    public String getExportDataTitile() {
        return getModel().getDataEntityType().getName();
    }

    // ---- export

    /** The sheet of the entry: columns, header, cell comments, value lists and rows. */
    public ExcelDataEntity export() throws IOException {
        ExcelDataEntity excelData = new ExcelDataEntity();
        excelData.setTitle(getExportDataTitile());
        setColumn(excelData);
        setExcelHeader(excelData, getModel());
        addComment(excelData.getComments());
        addCellRangeList(excelData.getCellRanges());
        setEexclBody(excelData);
        return excelData;
    }

    /** The entry's fields, as the rows hold them. */
    public void setColumn(ExcelDataEntity excelData) {
        excelData.setColumnKeyList(DynamicObjectUtil.getEntryentityProperties(
                getModel().getEntryEntity(getEntryKey()).getDynamicObjectType()));
    }

    public void setExcelHeader(ExcelDataEntity excelDataEntity, IDataModel model) throws IOException {
        List<String> header = new ArrayList<>();
        for (String column : excelDataEntity.getColumnKeyList()) {
            header.add(column);
        }
        excelDataEntity.setExcelHeader(header);
    }

    public void setEexclBody(ExcelDataEntity excelDataEntity) throws IOException {
        int rowIndex = 1;
        for (DynamicObject row : getModel().getEntryEntity(getEntryKey())) {
            List<Object> values = new ArrayList<>();
            for (String column : excelDataEntity.getColumnKeyList()) {
                Object value = row.get(column);
                values.add(value instanceof DynamicObject ? ((DynamicObject) value).get(getBdPro(column)) : value);
            }
            excelDataEntity.createRow(0, rowIndex);
            setRowValue(excelDataEntity, 0, rowIndex++, values);
        }
    }

    public void setRowValue(ExcelDataEntity excelDataEntity, int sheet, int rowIndex, List<Object> rowData) {
        excelDataEntity.getRow(rowIndex).addAll(rowData);
    }

    public void setColumnTitleColor(ExcelDataEntity excelDataEntity, List<Integer> columnIndexes) {
        excelDataEntity.setColoredColumns(columnIndexes);
    }

    public void addComment(Map<String, String> commentMap) {
    }

    public void addCellRangeList(Map<String, List<String>> cellRangeListMap) {
    }

    /** The scale numbers are exported with (that of prices). */
    public int getScale(DynamicObject col, String column, int rowIndex) {
        return 6;
    }

    /** The field of base data that stands for it in a cell. */
    public String getBdPro(String column) {
        return "number";
    }

    // ---- import

    public void upload(ImportContext context) {
        ExcelDataEntity excelData = context.getExcelData();
        List<String> columns = excelData.getColumnKeyList();
        dataRows = new ArrayList<>();
        for (List<Object> cells : excelData.getDataRows()) {
            Map<Integer, String> rowMap = new HashMap<>(cells.size());
            for (int i = 0; i < cells.size(); i++) {
                rowMap.put(i, cells.get(i) == null ? null : String.valueOf(cells.get(i)));
            }
            dataRows.add(rowMap);
        }
        beforeImport();
        Map<String, DynamicObject> uniqueColumnColMap = new HashMap<>();
        Map<String, Integer> columnIndexMap = new HashMap<>();
        groupEntryData(uniqueColumnColMap, columnIndexMap);
        Set<String> importUniqueValSet = new HashSet<>();
        TableValueSetter newRows = new TableValueSetter();
        StringBuilder messages = new StringBuilder();
        for (int index = 0; index < dataRows.size(); index++) {
            StringBuilder rowMsg = new StringBuilder();
            Map<String, Object> importDataMap = new LinkedHashMap<>();
            for (int i = 0; i < columns.size(); i++) {
                Object value = getVal(columns.get(i), index, dataRows.get(index).get(i), rowMsg);
                if (value != null) {
                    importDataMap.put(columns.get(i), value);
                }
            }
            Map<String, Object> highLevelProValMap = new HashMap<>();
            for (String pro : getHighLevelProSet()) {
                highLevelProValMap.put(pro, importDataMap.get(pro));
            }
            importDataMap.entrySet().removeIf(
                    value -> !validateDataByHighLevlePro(highLevelProValMap, value.getValue(), value.getKey()));
            List<String> uniqueValues = new ArrayList<>();
            for (String column : getUniqueColumnList()) {
                Object value = importDataMap.get(column);
                uniqueValues.add(value == null ? "" : String.valueOf(value));
            }
            String uniqueColumnVal = String.join("_", uniqueValues);
            Integer updateRowIndex = null;
            if (isRepeat(importUniqueValSet, uniqueColumnVal, index)) {
                rowMsg.append("repeated row\n");
            } else {
                updateRowIndex = getUpdateRowIndex(columnIndexMap, uniqueColumnVal, index);
                if (updateRowIndex == null && !isAddNew()) {
                    rowMsg.append("no row to update\n");
                }
            }
            boolean isUpdate = updateRowIndex != null;
            if (rowMsg.length() > 0 || !isImport(isUpdate, updateRowIndex, rowMsg, importDataMap)) {
                messages.append("row ").append(index + 1).append(": ").append(rowMsg);
                continue;
            }
            if (isUpdate) {
                for (Map.Entry<String, Object> value : importDataMap.entrySet()) {
                    getModel().setValue(value.getKey(), value.getValue(), updateRowIndex);
                }
                afterImportOneRow(newRows, updateRowIndex, true);
            } else {
                int newIndex = newRows.getCount();
                for (Map.Entry<String, Object> value : importDataMap.entrySet()) {
                    newRows.set(value.getKey(), value.getValue(), newIndex);
                }
                afterImportOneRow(newRows, newIndex, false);
            }
        }
        if (newRows.getCount() > 0) {
            getModel().batchCreateNewEntryRow(getEntryKey(), newRows);
        }
        afterImport();
        if (messages.length() > 0) {
            getView().showMessage(messages.toString());
        }
    }

    public void beforeImport() {
    }

    public void afterImport() {
    }

    public void afterImportOneRow(TableValueSetter ts, int rowIndex, boolean isUpdate) {
    }

    /** Fields whose imported values the other fields of the row are checked against. */
    public Set<String> getHighLevelProSet() {
        return new HashSet<>();
    }

    /** Whether the value may be imported, given the row's values of the high-level fields. */
    public boolean validateDataByHighLevlePro(Map<String, Object> highLevelProValMap, Object setVal, String pro) {
        return true;
    }

    /** Whether the row is imported; a row with messages is not. */
    public boolean isImport(boolean isUpdate, Integer updateRowIndex, StringBuilder rowMsg,
                            Map<String, Object> importDataMap) {
        return rowMsg.length() == 0;
    }

    /** Whether a row that matches no entry row is added. */
    public boolean isAddNew() {
        return true;
    }

    public List<String> getUniqueColumnList() {
        if (uniqueColumnList == null) {
            uniqueColumnList = new ArrayList<>();
            addUniqueColumn(uniqueColumnList);
        }
        return uniqueColumnList;
    }

    public void addUniqueColumn(List<String> uniqueColumnList) {
    }

    /** Each entry row by its values of the unique columns, and its index. */
    public void groupEntryData(Map<String, DynamicObject> uniqueColumnColMap, Map<String, Integer> columnIndexMap) {
        int rowIndex = 0;
        for (DynamicObject col : getModel().getEntryEntity(getEntryKey())) {
            String valStr = getGroupVal(col, getUniqueColumnList());
            uniqueColumnColMap.put(valStr, col);
            columnIndexMap.put(valStr, rowIndex++);
        }
    }

    public String getGroupVal(DynamicObject col, List<String> pros) {
        List<String> values = new ArrayList<>(pros.size());
        for (String pro : pros) {
            values.add(getGroupVal(col, pro));
        }
        return String.join("_", values);
    }

    /** The value of the field that a row is matched by: the id of base data. */
    public String getGroupVal(DynamicObject col, String pro) {
        Object value = col.get(pro);
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value == null ? "" : String.valueOf(value);
    }

    public boolean isRepeat(Set<String> importUniqueValSet, String uniqueColumnVal, int index) {
        return !importUniqueValSet.add(uniqueColumnVal);
    }

    public Integer getUpdateRowIndex(Map<String, Integer> columnIndexMap, String uniqueColumnVal, int index) {
        return columnIndexMap.get(uniqueColumnVal);
    }

    /**
     * The cell's value for the field: null for an empty cell; the id of base data found by number;
     * true/false for "是"/"否"; a number or a date where the entry's rows hold one; else the text.
     */
    public Object getVal(String column, int index, Object val, StringBuilder msg) {
        if (val == null || String.valueOf(val).trim().isEmpty()) {
            return null;
        }
        String text = String.valueOf(val).trim();
        IDataEntityProperty pro = findPro(column);
        if (pro instanceof BasedataProp) {
            String bdKey = ((BasedataProp) pro).getComplexType().getName();
            Object id = getBdVal(column, bdKey, text);
            if (id == null) {
                msg.append(column).append(": ").append(text).append(" not found\n");
            }
            return id;
        }
        if ("是".equals(text) || "否".equals(text)) {
            return "是".equals(text);
        }
        Object sample = null;
        for (DynamicObject row : getModel().getEntryEntity(getEntryKey())) {
            sample = sample == null ? row.get(column) : sample;
        }
        try {
            if (sample instanceof BigDecimal) {
                return new BigDecimal(text);
            }
            if (sample instanceof java.util.Date) {
                return new SimpleDateFormat("yyyy-MM-dd").parse(text);
            }
        } catch (NumberFormatException | ParseException e) {
            msg.append(column).append(": ").append(text).append(" is not valid\n");
            return null;
        }
        return text;
    }

    public Object getBdVal(String column, String bdKey, Object val) {
        DynamicObject obj = queryBaseData(column, bdKey, getBdPro(column), val);
        return obj == null ? null : obj.get("id");
    }

    public DynamicObject queryBaseData(String column, String bdKey, String bdPro, Object val) {
        return QueryServiceHelper.queryOne(bdKey, "id", new QFilter(bdPro, "=", val).toArray());
    }

    /** The field of the entry, or null. */
    public IDataEntityProperty findPro(String column) {
        return getModel().getEntryEntity(getEntryKey()).getDynamicObjectType().getProperty(column);
    }
}
