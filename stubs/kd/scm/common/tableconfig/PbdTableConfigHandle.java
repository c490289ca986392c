// Stand-in for the shared supplier-management module's table handler base. A table has merged
// columns (the children of the merge column), then one split column, then one column per group
// key; each child of the split column gives one table row, whose group cells show its field.
package kd.scm.common.tableconfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.tableconfig.model.TableColumnModel;
import kd.scm.common.tableconfig.model.TableRowMergeModel;
import kd.scm.pds.common.util.PdsCommonUtils;

public abstract class PbdTableConfigHandle {

    /** Fills the data model's rows from the groups of rows (row group key to its rows). */
    public abstract void setRowData(TableContext context, TableColumnModel mergeColumnModel,
                                    TableColumnModel splitColumnModel, Set<String> columnGoupKeySet,
                                    Map<String, DynamicObject> rowColumnUniqueGroupMap,
                                    Map<String, List<DynamicObject>> rowGroupObjMap);

    /** The columns of each table row of a group: merged, split (captioned by its child), group. */
    public List<List<TableColumnModel>> getRowColumnPros(TableConfigModel configModel, TableColumnModel mergeColumnModel,
                                                         TableColumnModel splitColumnModel, Set<String> columnGoupKeySet) {
        List<List<TableColumnModel>> rows = new ArrayList<>();
        for (TableColumnModel item : splitColumnModel.getChildren()) {
            List<TableColumnModel> columns = new ArrayList<>(mergeColumnModel.getChildren());
            TableColumnModel split = new TableColumnModel(splitColumnModel.getId(), item.getName(), item.getField());
            split.setSplit(true);
            columns.add(split);
            for (String groupKey : columnGoupKeySet) {
                TableColumnModel group = new TableColumnModel(groupKey, groupKey, item.getField());
                group.setGroup(true);
                columns.add(group);
            }
            rows.add(columns);
        }
        return rows;
    }

    /** The merged cells of the rowIndex-th group: its rowCount rows share the merged columns. */
    public TableRowMergeModel getRowMergeModel(TableColumnModel mergeColumnModel, int rowIndex, int rowCount) {
        List<String> columnKeys = new ArrayList<>();
        for (TableColumnModel column : mergeColumnModel.getChildren()) {
            columnKeys.add(column.getId());
        }
        return new TableRowMergeModel(rowIndex * rowCount, rowCount, columnKeys);
    }

    /** The value of a merged column on the group's row; a base-data row by its name. */
    public Object getMergeColumnVal(TableColumnModel column, DynamicObject obj) {
        Object value = obj.get(column.getField());
        return value instanceof DynamicObject ? PdsCommonUtils.getBaseDataName((DynamicObject) value) : value;
    }

    /** The value of a group column on the row of that group, or null when the group has no row. */
    public Object getGroupVal(TableColumnModel column, DynamicObject col) {
        return col == null ? null : getMergeColumnVal(column, col);
    }

    public DynamicObject getUnit(DynamicObject col, String unitKey) {
        return col.getDynamicObject(unitKey);
    }

    public DynamicObject getCurrency(DynamicObject col, String currencyKey) {
        return col.getDynamicObject(currencyKey);
    }
}
