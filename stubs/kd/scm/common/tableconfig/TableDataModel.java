// Stand-in for the shared supplier-management module's table data: the rows, the merged row ranges
// and the marked cells that a table handler fills.
package kd.scm.common.tableconfig;

import java.util.ArrayList;
import java.util.List;

import kd.scm.common.tableconfig.model.TableCellConfigModel;
import kd.scm.common.tableconfig.model.TableRowMergeModel;
import kd.scm.common.tableconfig.model.TableRowModel;

public class TableDataModel {

    private final List<TableRowModel> rowDatas = new ArrayList<>();

    private final List<TableRowMergeModel> rowMeregeList = new ArrayList<>();

    private final List<TableCellConfigModel> cellConfigList = new ArrayList<>();

    public List<TableRowModel> getRowDatas() {
        return rowDatas;
    }

    public List<TableRowMergeModel> getRowMeregeList() {
        return rowMeregeList;
    }

    public List<TableCellConfigModel> getCellConfigList() {
        return cellConfigList;
    }
}
