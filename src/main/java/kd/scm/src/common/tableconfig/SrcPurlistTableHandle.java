/*
 * Builds table rows for a procurement list: each row group adds one merge model, then one row per
 * column layout returned by getRowColumnPros. Merged columns take their value from the group's
 * first object, split columns show the column name, and group columns use the object stored under
 * "groupKey_columnId" in rowColumnUniqueGroupMap. A group cell whose object ranks first also gets
 * a cell config. Unit and currency always come from the fixed "unit" and "currency" fields,
 * ignoring the key argument.
 */
package kd.scm.src.common.tableconfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.tableconfig.PbdTableConfigHandle;
import kd.scm.common.tableconfig.TableConfigModel;
import kd.scm.common.tableconfig.TableContext;
import kd.scm.common.tableconfig.TableDataModel;
import kd.scm.common.tableconfig.model.TableCellConfigModel;
import kd.scm.common.tableconfig.model.TableColumnModel;
import kd.scm.common.tableconfig.model.TableRowMergeModel;
import kd.scm.common.tableconfig.model.TableRowModel;

/**
 * 采购清单表格事件处理扩展类-要赋值
 */
public class SrcPurlistTableHandle extends PbdTableConfigHandle {

	@Override
	public void setRowData(TableContext context, TableColumnModel mergeColumnModel, TableColumnModel splitColumnModel,
			Set<String> columnGoupKeySet, Map<String, DynamicObject> rowColumnUniqueGroupMap, Map<String, List<DynamicObject>> rowGroupObjMap) {
		
		TableConfigModel configModel = context.getConfigModel();
		TableDataModel dataModel = context.getDataModel();
		
		List<List<TableColumnModel>> rowColumnProsForGetVal = getRowColumnPros(configModel, mergeColumnModel, splitColumnModel, columnGoupKeySet);
		
		List<TableRowMergeModel> rowMergeModelList = dataModel.getRowMeregeList();
		List<TableRowModel> rowData = dataModel.getRowDatas();
		
		// Rank type "2" ranks by "pricerank"; any other value, null included, uses "rank".
		String rankType = configModel.getRankType();
		String rankKey = "rank";
		if("2".equals(rankType)){
			rankKey="pricerank";
		}
		//行号
		int i = 1;
		// rowIndex counts groups, not rows.
		int rowIndex = 0;
		for(Map.Entry<String, List<DynamicObject>> rowGroupObjEntry : rowGroupObjMap.entrySet()) {
			TableRowMergeModel rowMergeModel = getRowMergeModel(mergeColumnModel, rowIndex, rowColumnProsForGetVal.size());
			rowMergeModelList.add(rowMergeModel);
			rowIndex ++;
			for(List<TableColumnModel> rowForGetVal:rowColumnProsForGetVal) {
				TableRowModel row = new TableRowModel();
				row.setSeq(i++);
				Map<String, Object> rowMap = new HashMap<>();
				List<DynamicObject> rowlistCols = rowGroupObjEntry.getValue();
				//行
				for(TableColumnModel column:rowForGetVal) {
					if(column.isMerge()) {
						// Requires each group list to hold at least one object.
						rowMap.put(column.getId(), getMergeColumnVal(column, rowlistCols.get(0)));
						continue;
					}
					if(column.isSplit()) {
						rowMap.put(column.getId(), column.getName());
						continue;
					}
					if(column.isGroup()) {
						// Group "A" and column "s1" give the key "A_s1"; with no entry, col is
						// null and no rank check runs.
						DynamicObject col = rowColumnUniqueGroupMap.get(rowGroupObjEntry.getKey() + "_" + column.getId());
						rowMap.put(column.getId(), getGroupVal(column,col));
						if(null != col){//判断中标
							int rank = col.getInt(rankKey);
							// A zero price rank falls back to the plain rank.
							if("2".equals(rankType) && rank == 0){
								rank=col.getInt("rank");
							}
							if(rank == 1){
								//实际行号从0开始
								TableCellConfigModel cellConfigModel = new TableCellConfigModel();
								cellConfigModel.setColumnKey(column.getId());
								// setSeq(i++) already advanced i, so i-2 is this row's zero-based
								// index: the first row has seq 1, i is then 2, and the index is 0.
								cellConfigModel.setRowIndex(i-2);
								dataModel.getCellConfigList().add(cellConfigModel);
							}
						}
					}
				}
				row.setRow(rowMap);
				rowData.add(row);
			}
		}
	}
	
	@Override
    public DynamicObject getUnit(DynamicObject col, String unitKey){
		
		return col.getDynamicObject("unit");
	}
	
	@Override
	public DynamicObject getCurrency(DynamicObject col, String currencyKey){
		
		return col.getDynamicObject("currency");
	}
}
