/*
 * Connects the generic bill import and export base to the purchase-list entry grid of a sourcing
 * form that is opened from a parent form. On export, setColumn builds the column keys from the
 * parent's component configuration. It puts project and, when rows may be added, isnew at the
 * front, drops columns the entity lacks, and inserts a "_name" column after each basedata column.
 * setExcelHeader and setEexclBody then write the titles and the rows through getRowVal. On import,
 * getVal converts and checks each cell, and isRepeat, getUpdateRowIndex and groupEntryData split
 * file rows into updates and new rows by the first cell. afterImportOneRow fills a new row from
 * the existing row its purlist id points to, and afterImport recalculates every row.
 * isImportProsList and mustInputProMap are cached on first use, and notNewPurListIdColMap is
 * rebuilt for each import because afterImport clears it.
 */
package kd.scm.src.common.extplugin.exandimport;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.cal.ICal;
import kd.scm.common.util.excel.ExcelDataEntity;
import kd.scm.pds.common.entity.ImportBaseDataName;
import kd.scm.pds.common.enums.PdsFlowConfigEnum;
import kd.scm.pds.common.exandimport.BillExAndImportImpl;
import kd.scm.pds.common.exandimport.ImportContext;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsCompConfigUtil;
import kd.scm.pds.common.util.SrcCalImpl;
import kd.scm.src.common.enums.SrcPurListResultEnum;
import kd.scm.src.common.enums.SrcSupplierTypeEnum;
import kd.scm.src.common.util.SrcComponentUtil;
import kd.scm.src.common.util.SrcExAndImportUtil;

/**
 * Most methods read the parent view's entity id to choose their behaviour, and most of them return
 * early or fall back to the base class when no parent view exists.
 */
public class SrcPurlistImAndExportImpl extends BillExAndImportImpl {
	
	/**
	 * Builds the export file name. It always ends with a 14-digit timestamp in yyyyMMddHHmmss
	 * form. When SrcComponentUtil finds a component title for the parent entity and this entity,
	 * the parent's display name and that title come first. For example, a parent named "Sourcing
	 * Project" gives "Sourcing_Project" + title + timestamp. With no parent view it returns null.
	 */
	public String getExportDataTitile() {
		IFormView parentView = getView().getParentView();
		if (parentView == null) {
			return null;
		} 
		String parentEntityKey = parentView.getEntityId();
	    String entityKey = getModel().getDataEntityType().getName();
	    String fileName = DateUtil.date2str(new Date(), "yyyyMMddHHmmss");
	    String title = SrcComponentUtil.getCompTitleByBidComp(parentEntityKey, entityKey);
	    if(null != title) {
	    	MainEntityType type = MetadataServiceHelper.getDataEntityType(parentEntityKey);
	    	String parentName = type.getDisplayName().toString();
		    // The character class holds ASCII and full-width punctuation, a space, a backslash and
		    // line breaks. ASCII parentheses and hyphens are not in it, so they stay in the name.
		    String regEx = "[ \\\\`~!@#$%^*+=|{}':;',\\[\\].<>/?~！@#￥%……*（）——+|{}【】‘；：”“’。，、？]|\n|\r|\t";
			Pattern p = Pattern.compile(regEx);
		    Matcher m = p.matcher(parentName);
		    // The matcher scans the original display name, and each match replaces every copy of
		    // that character in the working string with "_". A character that occurs several times
		    // is therefore replaced again on later finds, with no further change.
		    while (m.find()) {
		    	String group = m.group(0);
		    	parentName = parentName.replace(group, "_");
		    }
	    	fileName = parentName + title + fileName;
	    } 
    	return fileName;
	}

	/**
	 * Builds the template file name: the parent display name, the component title and the
	 * localized word for "template". Unlike getExportDataTitile, it has no timestamp and does not
	 * replace any characters in the parent name. It returns null with no parent view.
	 */
	public String getExportTplTitle() {
		IFormView parentView = getView().getParentView();
        if (parentView == null) {
            return null;
        }
		String parentEntityKey = getView().getParentView().getEntityId();
	    String entityKey = getModel().getDataEntityType().getName();
	    String fileName = ResManager.loadKDString("模板","SrcPurlistImAndExportImpl_0","scm-src-common",new Object[0]);
        String title = SrcComponentUtil.getCompTitleByBidComp(parentEntityKey, entityKey);
        if (null != title) {
            MainEntityType type = MetadataServiceHelper.getDataEntityType(parentEntityKey);
            fileName = type.getDisplayName().toString() + title + fileName;
        }
	    return fileName;
	}

	@Override
	public void upload(ImportContext context) {
		// The "purlist_cal_by_import" page-cache flag is set to "1" in beforeImport and removed
		// here, once the base upload has returned.
		super.upload(context);
		getPageCache().remove("purlist_cal_by_import");
	}

	@Override
	public void beforeImport() {
		super.beforeImport();
		IFormView parentView = getView().getParentView();
	    if (null != parentView) {
	        String entityKey = parentView.getEntityId();
	        // For purchase-list and project parents, the existing entry rows are deleted first, so
	        // the file replaces the grid rather than merging into it. For other parents, rows are
	        // matched and updated through the unique columns.
	        if ("src_purlist".equals(entityKey) || "src_project".equals(entityKey)) {
	        	getModel().deleteEntryData(getEntryKey());
	        } 
	    }
	    getPageCache().put("purlist_cal_by_import", "1");
	}

	/**
	 * Adds ispresent, isnew and result to the base set. ispresent and result are the keys
	 * validateDataByHighLevlePro checks in the map it receives.
	 */
	@Override
	public Set<String> getHighLevelProSet() {
		Set<String> highLevelProSet = super.getHighLevelProSet();
		highLevelProSet.add("ispresent");
		highLevelProSet.add("isnew");
		highLevelProSet.add("result");
		return highLevelProSet;
	}
	
	/**
	 * For each entry row, it refreshes derived values through SrcExAndImportUtil, selects the row
	 * in the grid, and fires the calculator for the price or amount property chosen by getCalPro.
	 * Any exception stops the loop and is only logged, so later rows are left without
	 * recalculation. The purlist id map is cleared last so that the next import rebuilds it from
	 * the grid.
	 */
	@Override
	public void afterImport() {
		super.afterImport();
		
		ICal cal = new SrcCalImpl();
		EntryGrid grid = getView().getControl(getEntryKey());
		
		try {
			IDataModel model = getModel();
			String calPro = getCalPro();
			int rowCount = model.getEntryRowCount(getEntryKey());
			for (int i = 0; i < rowCount; i++) {
				//后台更新单行值
				updateRowValAfterImport(i);
				grid.selectRows(i, true);
				cal.proChanged(getModel(), getEntryKey(), calPro);
			}
		}catch (Exception e) {
			BizLog.log("after import error:"+e.getMessage());
		}
		//清空变量
		notNewPurListIdColMap.clear();
	}

	/**
	 * 获取触发计算的属性名
	 */
	private String getCalPro() {
		IDataModel model = getModel();
		String taxType = model.getDataEntity().getString("taxtype");
		String decisionType = model.getDataEntity().getString("decisiontype");
		String calPro = "";
		if("2".equals(decisionType)){
			calPro = "taxamount";
			if("2".equals(taxType)){
				calPro = "amount";
			}
		}else{
			calPro = "taxprice";
			if("2".equals(taxType)){
				calPro = "price";
			}
		}
		return calPro;
	}

	/**
	 * 导入完成后，后台更新行值
	 */
	public void updateRowValAfterImport(int rowIndex) {
		IDataModel model = getModel();
		SrcExAndImportUtil.updateRowValAfterImport(model, getEntryKey(), rowIndex);
	}
	
	@Override
	public boolean validateDataByHighLevlePro(Map<String, Object> highLevelProValMap, Object setVal, String pro) {
		Iterator<Entry<String, Object>> highLevelProValMapEntryIts = highLevelProValMap.entrySet().iterator();
		while (highLevelProValMapEntryIts.hasNext()) {
			Entry<String, Object> highLevelProValMapEntry  = highLevelProValMapEntryIts.next();
			String highLevelPro = highLevelProValMapEntry.getKey();
			Object highProVal = highLevelProValMapEntry.getValue();
			if("ispresent".equals(highLevelPro)) {
				if(null == highProVal) {
					continue;
				}
				if(highProVal instanceof Boolean && (boolean)highProVal) {
					switch (pro) {
					case "price":
					case "taxitem":
					case "taxprice":
					case "currency":
						return true;
					default:
						break;
					}
				}
			}
			
			if("result".equals(highLevelPro)) {
				String result = String.valueOf(highProVal);
				Set<String> resultValueSet = SrcExAndImportUtil.getResultValueSet();
				if(!resultValueSet.contains(result)) {
					return true; 
				}
			}
			if("unit".equals(highLevelPro)) {
			}
		}
		return super.validateDataByHighLevlePro(highLevelProValMap, setVal, pro);
	}
	
	@Override
	public void addComment(Map<String, String> commentMap) {                           
		super.addComment(commentMap);
		commentMap.put("taxitem", ResManager.loadKDString("请输入税率值，示例： 税率13％，填写13。","SrcPurlistImAndExportImpl_16","scm-src-common",new Object[0]));
		commentMap.put("currency", ResManager.loadKDString("请输入币种编码，示例：CNY/USD/HKD。","SrcPurlistImAndExportImpl_2","scm-src-common",new Object[0]));
	}

	@Override
	public void addCellRangeList(Map<String, List<String>> cellRangeListMap) {
		super.addCellRangeList(cellRangeListMap);
		
		List<String> resultList = new ArrayList<>();
		resultList.add(SrcPurListResultEnum.WIN.getName());
		resultList.add(SrcPurListResultEnum.BACKUP.getName());
		resultList.add(SrcPurListResultEnum.CULTIVATE.getName());
		resultList.add(SrcPurListResultEnum.FAIL.getName());
		resultList.add(SrcPurListResultEnum.NOTRECOMMEND.getName());
		resultList.add(SrcPurListResultEnum.QUALIFIED.getName());
		cellRangeListMap.put("result",resultList);
	}

	@Override
	public void setColumn(ExcelDataEntity excelData) {
		IFormView parentView = getView().getParentView();
		if (null == parentView) {
			return;
		} 
		String entityKey = getView().getEntityId();
		String parenteEntityKey = parentView.getEntityId();
		DynamicObject parentObj = parentView.getModel().getDataEntity(true);
		List<String> isExportProList = PdsCompConfigUtil.getPros(parentObj,
                entityKey, getEntryKey(), "isexport", true);
		if(isExportProList.size() == 0) {
			super.setColumn(excelData);
			isExportProList = new ArrayList<>(excelData.getColumnKeyList());
		}
		
		isExportProList.add("purlist");
		if("src_compare".equals(parenteEntityKey) || "src_decision".equals(parenteEntityKey)) {
			isExportProList.add("srcentryid");
		}
		// project is put at position 0, and then isnew, when adding is allowed, is put in front of
		// it. isnew therefore ends up as column 0, which is the cell isImportRowAddNew reads.
		addSpecialPro(isExportProList);
		excelData.setColumnKeyList(isExportProList);
		//移除数据实体找不到的属性，如存储品类，一直都有属性但是真正属性已被删除
		removeUnValidColumnKey(excelData);
		List<ImportBaseDataName> virtualCols = getVirtualCol(excelData.getColumnKeyList());
        if (virtualCols == null || virtualCols.size() == 0) {
        	return;
        }
        setVirtualColAfterBaseData(virtualCols, excelData);
	}
	
	/**
	 * Inserts each virtual name column right after its basedata column, using positions in the
	 * list as it grows, so earlier inserts shift later positions correctly. For example, [project,
	 * k, qty] with basedata column k becomes [project, k, k_name, qty]. A virtual column is
	 * skipped when its base column is absent or its name column is already listed.
	 */
	private void setVirtualColAfterBaseData(List<ImportBaseDataName> virtualCols, ExcelDataEntity excelData) {
        List<String> columnKeyList = new ArrayList<>(excelData.getColumnKeyList());
        if (columnKeyList.size() == 0) {
            return;
        }
        for (ImportBaseDataName virtualCol : virtualCols) {
            int index = columnKeyList.indexOf(virtualCol.getBaseDataLogo());
            if (index == -1 || columnKeyList.contains(virtualCol.getLogoName())) {
                continue;
            }
            columnKeyList.add(index + 1, virtualCol.getLogoName());
        }
        excelData.setColumnKeyList(columnKeyList);
    }
	
	/**
	 * Order matters: inserting isnew at 0 after project leaves project at index 1.
	 */
	private void addSpecialPro(List<String> visiableProList) {
		visiableProList.add(0,"project");
		if(isAdd()) {
			visiableProList.add(0,"isnew"); 
		}
	}
	
	/**
	 * 移除系统中不存在的列以及附件列
	 */
	public void removeUnValidColumnKey(ExcelDataEntity excelData) {
        IDataModel model = getModel();
        List<String> needRemoveColumn = new ArrayList<>();
        for (int i = 0; i < excelData.getColumnKeyList().size(); i++) {
            String column = excelData.getColumnKeyList().get(i);
            if("purlistseq".equals(column)) {
            	continue;
            }
            DynamicProperty pro = (DynamicProperty) model.getDataEntityType().findProperty(column);
            if (null == pro) {
            	needRemoveColumn.add(column);
            } 
        }
        
        needRemoveColumn.add("purlistentry_fj");
        needRemoveColumn.add("purlistentry_supfj");
        if(needRemoveColumn.size() == 0) {
        	return;
        }
        List<String> newColumnKeyList = new ArrayList<>(excelData.getColumnKeyList());
        newColumnKeyList.removeAll(needRemoveColumn);
        newColumnKeyList = newColumnKeyList.stream().distinct().collect(Collectors.toList());
        excelData.setColumnKeyList(newColumnKeyList);
    }

	/**
	 * 根据excel导出字段虚拟出模板字段
	 */
	public List<ImportBaseDataName> getVirtualCol(List<String> columnKeyList) {
        if (columnKeyList == null || columnKeyList.size() == 0) {
            return null;
        }
        MainEntityType dataEntityType = getModel().getDataEntityType();
        List<String> unVirtualCols = unVirtual();
        List<ImportBaseDataName> virtualList = new ArrayList<>();
        for (String column : columnKeyList) {
            IDataEntityProperty pro = dataEntityType.findProperty(column);
            if (unVirtualCols.contains(column)) {
                continue;
            }
            if (!(pro instanceof BasedataProp)) {
                continue;
            }
            ImportBaseDataName virtualCol = setVirtualCol(column, pro);
            virtualList.add(virtualCol);
        }
        return virtualList;
    }
	
	/**
     * 设置虚拟列属性
     */
    public ImportBaseDataName setVirtualCol(String column, IDataEntityProperty pro) {
        ImportBaseDataName importBaseDataName = new ImportBaseDataName();
        importBaseDataName.setBaseDataLogo(column);
        importBaseDataName
            .setChName(String.format(ResManager.loadKDString("%1$s名称","SrcPurlistImAndExportImpl_3","scm-src-common",new Object[0]), pro.getDisplayName()));
        importBaseDataName.setLogoName(column + "_name");
        if ("lgort".equals(column)) {
            importBaseDataName.setBaseDataQueryName("name1");
        } else {
            importBaseDataName.setBaseDataQueryName("name");
        }
        return importBaseDataName;
    }

	/**
	 * rowCount is the index of the next title, not of the column key. Keys that are neither a
	 * property, purlistseq nor a virtual column produce no title, so the title list can be shorter
	 * than the key list. mustInputIndexList holds title positions, for example 2 for purlist in
	 * [isnew, project, purlist], and setColumnTitleColor receives those positions.
	 */
	public void setExcelHeader(ExcelDataEntity excelDataEntity, IDataModel model) throws IOException {
		Map<String, String> mustInputProMap = getMustInputProMap();
        List<String> columnTitleList = new ArrayList();
        Integer rowCount = 0;
        List<Integer> mustInputIndexList = new ArrayList<>();
        //获取导出字段的所有虚拟列
        List<ImportBaseDataName> virtualCols = getVirtualCol(excelDataEntity.getColumnKeyList());
        for (int i = 0; i < excelDataEntity.getColumnKeyList().size(); i++) {
            String column = excelDataEntity.getColumnKeyList().get(i);
            DynamicProperty pro = (DynamicProperty) model.getDataEntityType().findProperty(column);
            StringBuilder headTitileSb = new StringBuilder();
            if (null != pro) {
            	// Must-input settings are keyed as "<entry key>.<column>". A configured column
            	// gets a "*" in front, and purlist gets the localized do-not-change marker and is
            	// always counted as must-input.
            	String configKey = getEntryKey() + "." + column;
            	if(null != mustInputProMap.get(configKey)) {
            		headTitileSb.append('*');
            		mustInputIndexList.add(rowCount);
            	}else if("purlist".equals(column)) {
            		headTitileSb.append(ResManager.loadKDString("*(勿改勿删)","SrcPurlistImAndExportImpl_4","scm-src-common",new Object[0]));
            		mustInputIndexList.add(rowCount);
            	}
                headTitileSb.append(pro.getDisplayName());
                if (excelDataEntity.isAddColumnKeyToHeader()) {
                    headTitileSb.append("${").append(column).append('}');
                }
                columnTitleList.add(headTitileSb.toString());
                rowCount++;
            } else if (column.equals("purlistseq")) {
                headTitileSb.append(ResManager.loadKDString("行号","SrcPurlistImAndExportImpl_5","scm-src-common",new Object[0]));
                if (excelDataEntity.isAddColumnKeyToHeader()) {
                    headTitileSb.append("${").append(column).append('}');
                }
                columnTitleList.add(headTitileSb.toString());
                rowCount++;
            } else {
                boolean flag = virtualCols.stream().anyMatch(e -> e.getLogoName().equals(column));
                if (flag) {
                    List<ImportBaseDataName> importBaseDataName = virtualCols.stream()
                        .filter(e -> e.getLogoName().equals(column)).collect(Collectors.toList());
                    headTitileSb.append(importBaseDataName.get(0).getChName());
                    if (excelDataEntity.isAddColumnKeyToHeader()) {
                        headTitileSb.append("${").append(column).append('}');
                    }
                    columnTitleList.add(headTitileSb.toString());
                    rowCount++;
                }
            }
        }
        excelDataEntity.setExcelHeader(columnTitleList);
        setColumnTitleColor(excelDataEntity,mustInputIndexList);
	}

	/**
	 * Writes one sheet row per entry row on sheet 0. Data starts at row 1 because row 0 holds the
	 * header.
	 */
	public void setEexclBody(ExcelDataEntity excelDataEntity) throws IOException {
		List<String> columnKeyList = excelDataEntity.getColumnKeyList();
		List<DynamicObject> groupDataList = getEntryGroupData();
        for (int i = 0; i < groupDataList.size(); i++) {
            List<Object> rowData = getRowDataByIndex(columnKeyList, groupDataList.get(i), i);
            excelDataEntity.createRow(0, i + 1);
            setRowValue(excelDataEntity, 0, i + 1, rowData);
        }
	}

	
	/**
	 * 获取分录全部数据
	 */
	public List<DynamicObject> getEntryGroupData(){
		// Copies the entry collection into a new list so that the export loop works on a plain
		// List.
		DynamicObjectCollection cols = getModel().getEntryEntity(getEntryKey());
		return cols.stream().collect(Collectors.toList());
	}

	@Override
	public boolean isAddNew() {
		IFormView parentView = getView().getParentView();
		if (null != parentView) {
			String entityKey = parentView.getEntityId();
			if ("src_compare".equals(entityKey) || "src_decision".equals(entityKey)
					 || "src_negotiatebill".equals(entityKey)) {
				return false;
			}else if(PdsCommonUtils.isSupUser() && !"src_project".equals(entityKey)){
				return isAdd();
			}
		}
		return super.isAddNew(); 
	}

	/**
	 * A null row object is replaced by the model's entry row at the same index. The virtual column
	 * list is rebuilt for every row, and each cell is read from the basedata name when the key is
	 * a "_name" column, otherwise through getRowVal.
	 */
	private List<Object> getRowDataByIndex(List<String> columnKeyList, DynamicObject col, int i) {
		List<Object> rowData = new ArrayList<>(10);
        if (null == col) {
            col = (DynamicObject) getModel().getEntryRowEntity(getEntryKey(), i);
        }
        //获取所有的虚拟列
        List<ImportBaseDataName> virtualCols = getVirtualCol(columnKeyList);
        for (String column : columnKeyList) {
        	Object val = "";
        	//该列是否虚拟列
            boolean flag = virtualCols.stream().anyMatch(e -> e.getLogoName().equals(column));
            //如果是虚拟列用基础资料名称替换
            if (flag) {
                List<ImportBaseDataName> importBaseDataName = virtualCols.stream()
                    .filter(e -> e.getLogoName().equals(column)).collect(Collectors.toList());
                val = getVirtualVal(col, importBaseDataName.get(0));
            } else {
            	val = getRowVal(col, column, i);
            }
            rowData.add(val);
        }
        return rowData;
	}

	/**
	 * Returns "" when the basedata field is empty or when the object does not carry the query
	 * field. The second case shows up as an ORMDesignException from getString.
	 */
	private String getVirtualVal(DynamicObject col, ImportBaseDataName importBaseDataName) {
		DynamicObject object = col.getDynamicObject(importBaseDataName.getBaseDataLogo());
        if (object == null) {
            return "";
        }
        try {
            String val = object.getString(importBaseDataName.getBaseDataQueryName());
            return val;
        } catch (ORMDesignException e) {
            return "";
        }
	}

	/**
	 * purlistseq is read from the linked purchase-list object. suppliername falls back to the
	 * row's own text when no supplier is linked. project is exported as its bidname. Both result
	 * fields are exported as enum names, so they match the drop-down list from addCellRangeList.
	 */
	public Object getRowVal(DynamicObject col,String column,int index) {
		Object val = "";
		Object columnVal = null;
		if ("purlistseq".equals(column)) {
            DynamicObject purListObj = col.getDynamicObject("purlist");
            if(null == purListObj){
                return "";
            }
            val = purListObj.get("purlistseq");
        } else if ("suppliername".equals(column)) {
        	DynamicObject supplier = col.getDynamicObject("supplier");
        	if(supplier != null) {
        		val = supplier.get("name");
        	} else {
        		val = col.get(column);
        	}
        } else if ("project".equals(column)) {
        	DynamicObject project = col.getDynamicObject(column);
        	if(project != null) {
        		val = project.get("bidname");
        	} else {
        		val = "";
        	}
        } else if("sysresult".equals(column) || "result".equals(column)) {
        	 val = SrcPurListResultEnum.getNameByValue(col.getString(column));
        } else {
			// A failed read is logged and leaves columnVal null, which exports as "".
			try {
				columnVal = col.get(column);
			} catch (Exception e) {
				BizLog.log(String.format(ResManager.loadKDString("获取值失败：%1$s。","SrcPurlistImAndExportImpl_6","scm-src-common",new Object[0]),e.getMessage()));
			}
	        if (columnVal == null) {
	            val = "";
	        } else if (null != columnVal && columnVal instanceof DynamicObject) {
	            // purlist is written as its entryid with a leading apostrophe. getVal strips the
	            // apostrophe again when the same file is imported.
	            if ("purlist".equals(column)) {
	                val = ((DynamicObject) columnVal).get("entryid");
	                val = "'" + val;
	            } else if (column.equals("project")) {
	                val = ((DynamicObject) columnVal).get("billno");
	            } else if (column.equals("package")){
	                val = ((DynamicObject) columnVal).get("packagename");
	            }else if(column.equals("taxitem")) {
	                val = ((DynamicObject) columnVal).getBigDecimal("taxrate");
	                val = ((BigDecimal) val).stripTrailingZeros().toPlainString();
	            }else{
	                val = ((DynamicObject) columnVal).get(getBdPro(column));
	            }
	        } else if (columnVal instanceof BigDecimal) {
	        	// Zero amounts are exported as blank cells. Other values are rounded HALF_UP to
	        	// getScale, so 12.3456789 at the default scale of 6 becomes 12.345679.
	        	if(((BigDecimal)columnVal).compareTo(BigDecimal.ZERO) == 0) {
	        		val = "";
	        	}else {
	        		val = ((BigDecimal) columnVal).setScale(getScale(col,column,index), RoundingMode.HALF_UP);
	        	}
	        } else if (columnVal instanceof Boolean) {
	            // These are the same localized "yes" and "no" strings that isImportRowAddNew
	            // compares against. An exported isnew of true therefore marks the row as new when
	            // the file is imported again.
	            if ((boolean) columnVal) {
	                val = ResManager.loadKDString("是","SrcPurlistImAndExportImpl_7","scm-src-common",new Object[0]);
	            } else {
	                val = ResManager.loadKDString("否","SrcPurlistImAndExportImpl_8","scm-src-common",new Object[0]);
	            }
	        } else if (columnVal instanceof Date) {
	            // A DateTimeProp uses its own date format. Any other date property is written as
	            // yyyy-MM-dd.
	            IDataEntityProperty pro = findPro(column);
	            if (pro instanceof DateTimeProp) {
	                val = ((DateTimeProp) pro).getDateFormat().format(columnVal);
	            } else {
	                val = DateUtil.date2str((Date)columnVal, "yyyy-MM-dd");
	            }
	        } else if (columnVal instanceof DynamicObjectCollection){
	        	if("purlistentry_fj".equals(column) || "purlistentry_supfj".equals(column)){
	        		 val = "";
	        	}
	        } else if("result".equals(column)){
	    		 SrcPurListResultEnum result = SrcPurListResultEnum.fromVal(String.valueOf(columnVal));
	    		 if(null != result) {
	    			 val = result.getName();
	    		 }
	    	}  else {
	            val = columnVal;
	        }
		}
        
		return val;
	}

	@Override
	public int getScale(DynamicObject col, String column,int rowIndex) {
		int scale = 6;
		if("qty".equals(column)) {
			IDataModel model = getModel();
			Object unit = model.getValue("unit", rowIndex);
			if (unit instanceof DynamicObject) {
				scale = ((DynamicObject) unit).getInt("precision");
				return scale;
			}
		}else {
			scale = super.getScale(col, column, rowIndex);
		}
		return scale;
	}

	@Override
	public void addUniqueColumn(List<String> uniqueColumnList) {
		super.addUniqueColumn(uniqueColumnList); 
		IFormView parentView = getView().getParentView();
		if(null == parentView) {
			return;
		}
		String entityKey = parentView.getEntityId();
		if((!"src_compare".equals(entityKey) && !"src_decision".equals(entityKey)) || isQuickPurchase()) {
			uniqueColumnList.add("purlist");
			if ("src_compare".equals(entityKey) || "src_decision".equals(entityKey) 
					|| "src_directpur".equals(entityKey) || "src_negotiatebill".equals(entityKey)) {
				uniqueColumnList.add("supplier");
			}
		}else {
			uniqueColumnList.add("srcentryid");
		}
	}

	/**
	 * 是否为快速采购 
	 */
	private boolean isQuickPurchase() {
		boolean isQuickPurchase = false;
		IFormView parentView = getView().getParentView();
		if(null == parentView) {
			return isQuickPurchase;
		}
		DynamicObject sourceObj =  parentView.getModel().getDataEntity().getDynamicObject("sourceclass");
		if(null == sourceObj) {
			return isQuickPurchase;
		}
		if(Objects.equals(PdsFlowConfigEnum.QUICK_PUR.getCode(),sourceObj.getString("number"))) {
			isQuickPurchase = true;
		}
		return isQuickPurchase;
	}

	@Override
	public String getGroupVal(DynamicObject col,String pro) {
		if("purlist".equals(pro)) {
			DynamicObject proVal = col.getDynamicObject(pro);
			if(null != proVal) {
				return String.valueOf(proVal.get("entryid"));
			}
		}
		return super.getGroupVal(col,pro);
	}
	
	/**
	 * 判断导入的数据是否已经存在
	 */
	@Override
	public boolean isRepeat(Set<String> importUniqueValSet,String uniqueColumnVal,int index) {
		if(isAdd() && isImportRowAddNew(index)) {
			return false;
		}
		return super.isRepeat(importUniqueValSet, uniqueColumnVal,index);
	}
	
	@Override
	public Integer getUpdateRowIndex(Map<String, Integer> columnIndexMap, String uniqueColumnVal,int index) {
		if(isAdd() && isImportRowAddNew(index)) {
			return null;
		}
		return super.getUpdateRowIndex(columnIndexMap, uniqueColumnVal,index);
	}
	
	@Override
	public void groupEntryData(Map<String, DynamicObject> uniqueColumnColMap,Map<String, Integer> columnIndexMap) {
		if(isAdd()) {
			List<String> uniqueColumnList = getUniqueColumnList();
			int rowIndex = 0;
			DynamicObjectCollection cols = getModel().getEntryEntity(getEntryKey());
			for(DynamicObject col :cols) {
				boolean isNew = col.getBoolean("isnew");
				if(!isNew) {
					String valStr = getGroupVal(col,uniqueColumnList);
					uniqueColumnColMap.put(valStr, col);
					columnIndexMap.put(valStr, rowIndex);
				}
				rowIndex ++;
			}
		}else {
			super.groupEntryData(uniqueColumnColMap, columnIndexMap);
		}
	}
	
	@Override
	public Object getVal(String column, int index, Object val, StringBuilder msg) {
		 // When the parent's import configuration exists, columns outside it return null and are
		 // not set. New rows may also fill the material and description columns added here. A null
		 // list, which happens with no parent view, imports every column.
		 List<String> proList = getIsImportPros();
		 boolean isAdd = isAdd();
		 if(proList != null) {
			 if(isAdd && isImportRowAddNew(index)) {
				 proList = new ArrayList<>(proList);
				 proList.add("materialnane");
				 proList.add("category");
				 proList.add("purlist");
				 proList.add("materialmodel");
				 proList.add("brand");
			 }
			 if(!proList.contains(column)) {
				 return null;
			 }
		 }
		
		if("result".equals(column) || "sysresult".equals(column)) {
   		 	// A name that fromName cannot match comes back with the value "-1". Such a value adds
   		 	// an error and returns "".
   		 	SrcPurListResultEnum result = SrcPurListResultEnum.fromName(String.valueOf(val));
   		 	if("-1".equals(result.getValue())) {
   		 		IDataEntityProperty pro = getModel().getDataEntityType().findProperty(column);
   		 		msg.append(String.format(ResManager.loadKDString("属性“%1$s”值录入不正确。","SrcPurlistImAndExportImpl_9","scm-src-common",new Object[0]),pro.getDisplayName())).append('\n');
   		 		return "";
   		 	}else {
   		 		return result.getValue();
   		 	}
   		 //是否废标处理
   	 	}else if("isdiscarded".equals(column)) {
   	 		// The discard flag is read from the grid's current row, not from index. When
   	 		// isdiscardbid is false, the imported value is replaced by 0. Otherwise the file value
   	 		// goes on to the base conversion.
   	 		IDataModel model = getModel();
   	 		int rowIndex = model.getEntryCurrentRowIndex(getEntryKey());
   	 		Object discardBid = model.getValue("isdiscardbid", rowIndex);
   	 		if(!(boolean)discardBid) {
   	 			return 0;
   	 		}
   	 	} else if("supplier".equals(column)) {
   	 		return dealSupplier (val, msg);
   	 	} else if("suppliertype".equals(column)) {
   	 		return dealSupplierType (val, msg);
   	 	}else if("purlistseq".equals(column)) {
   	 		return null;
   	 	}else if("purlist".equals(column)) {
   	 		// Apostrophes are stripped, so "'123" becomes "123". The id must belong to a row
   	 		// already in the grid that is not new, otherwise an error is added and 0 is returned.
   	 		// A valid id is returned as a Long.
   	 		String purlistIdStr = String.valueOf(val).replaceAll("'", "");
   	 		Map<String, DynamicObject> purListIdColMap = getNotNewPurlistIdColMap();
   	 		if(null == purListIdColMap.get(purlistIdStr)) {
   	 			msg.append(ResManager.loadKDString("“{purlist}”标的id不存在，请确认是复制已有的数据id。",
				"SrcPurlistImAndExportImpl_20","scm-src-common",new Object[0])).append('\n');
   	 			return 0;
   	 		}
   	 		return Long.valueOf(purlistIdStr);
   	 	}else if("project".equals(column)) {
   	 		return 0;
   	 	}else if("materialnane".equals(column)) {
   	 		if(isAdd && StringUtils.isBlank(val)) {
   	 			val = null;
   	 		}
   	 	}else if("orderratio".equals(column)) {
   	 		// A blank ratio imports as 0. The text must be a whole number, because Long.parseLong
   	 		// rejects decimals such as "50.5". Values outside 0 to 100 add an error and return 0,
   	 		// and values inside the range go on to the base conversion unchanged.
   	 		if(StringUtils.isBlank(val)) {
   	 			return 0;
   	 		}
   	 		BigDecimal onehundred = new BigDecimal("100");
   	 		BigDecimal orderRatio = BigDecimal.valueOf(Long.parseLong(val.toString()));
   	 		//外层判断确保orderRatio 不为空
   	 		if(orderRatio.compareTo(BigDecimal.ZERO) < 0 || orderRatio.compareTo(onehundred) > 0) {
   	 			IDataEntityProperty pro = getModel().getDataEntityType().findProperty(column);
   	 			msg.append(String.format(ResManager.loadKDString("属性“%1$s”的数据范围应为0至100。","SrcPurlistImAndExportImpl_11","scm-src-common",new Object[0]),pro.getDisplayName())).append('\n');
   				return 0;
   	 		}
   	 	}
   	 	
   	 	// A null result is reported as a missing required value only when the column is must-input
   	 	// and msg is still empty, so each row reports at most one error message.
   	 	Object proVal = super.getVal(column, index, val, msg);
   	 	if(null == proVal) {
	   	 	StringBuilder configKeySb = new StringBuilder();
	   	 	configKeySb.append(getEntryKey()).append('.').append(column);
	   	 	Map<String, String> mustInputProMap = getMustInputProMap();
	   	 	//如果属性为必填值为空，并且无错误信息(仅提示一处即可)，则报错
	   	 	if(null != mustInputProMap.get(configKeySb.toString()) && msg.length() == 0) {
	   	 		IDataEntityProperty pro = getModel().getDataEntityType().findProperty(column);
	   	 		if(null != pro) {
	   	 			msg.append(String.format(ResManager.loadKDString("属性“%1$s”必录，不能为空。","SrcPurlistImAndExportImpl_12","scm-src-common",new Object[0]),pro.getDisplayName())).append('\n');
	   	 		}
	   	 	}
   	 	}
   	 	return proVal;
	}
	
	/**
	 * 供应商处理
	 */
	private Object dealSupplier (Object val, StringBuilder msg) {
		if(val != null){
			QFilter qFilter = new QFilter("number", "=", val);
			DynamicObject bdSupplier = QueryServiceHelper.queryOne("bd_supplier", "id", new QFilter[]{qFilter});
			if(bdSupplier != null) {
				return bdSupplier.get("id");
			} else {
				qFilter = new QFilter("number", "=", val);
				DynamicObject srmSupplier = QueryServiceHelper.queryOne("src_supplier", "id", new QFilter[]{qFilter});
				if(srmSupplier != null) {
					return srmSupplier.get("id");
				} else {
					DynamicObject unregSupplier = QueryServiceHelper.queryOne("src_supplier_tmp", "id", new QFilter[]{qFilter});
					if(unregSupplier != null) {
						return unregSupplier.get("id");
					} else {
						msg.append(String.format(ResManager.loadKDString("属性“供应商”系统中没有值为“%1$s”的基础资料。","SrcPurlistImAndExportImpl_18","scm-src-common",new Object[0]),val)).append('\n');
					}
				}
			}
		}
		return val;
	}
	
	/**
	 * 供应商类别
	 */
	private Object dealSupplierType (Object val, StringBuilder msg) {
		// The name is mapped to its stored value. An unknown name gives "-1", which adds an error
		// and is still returned.
		String supplierType = SrcSupplierTypeEnum.getValueByName(String.valueOf(val));
		if("-1".equals(supplierType)) {
			msg.append(String.format(ResManager.loadKDString("属性“供应商类别”系统中没有值为“%1$s”的数据。","SrcPurlistImAndExportImpl_19","scm-src-common",new Object[0]),val)).append('\n');
		}
		return supplierType;
	}
	
	@Override
	public Object getBdVal(String column, String bdKey, Object val) {
		return super.getBdVal(column, bdKey, val);
	}
	
	@Override
	public DynamicObject queryBaseData(String column, String bdKey, String bdPro, Object val) {
		if(column.equals("taxitem")) {
			DynamicObject obj = SrcExAndImportUtil.getTaxItemObject(val, bdKey);
			return obj;
		}
		return super.queryBaseData(column, bdKey, bdPro, val);
	}
	
	 /**
	  * Cache of the columns allowed on import. getVal fills it, and copyColVal reads the field
	  * directly.
	  */
	 private List<String> isImportProsList = null;
	/**
	 * 获取项目列表上是否导入的配置
	 */
	private List<String> getIsImportPros() {
		if(null != isImportProsList) {
			return isImportProsList;
		}
		IFormView parentView = getView().getParentView();
        if (null == parentView) {
            return null;
        }
        String entityKey = getView().getEntityId();
        DynamicObject parentObj = parentView.getModel().getDataEntity(true);
        isImportProsList = PdsCompConfigUtil.getPros(parentObj, entityKey,
                getEntryKey(), "isimport", true);
        //删除不可编辑的字段属性
        String unEditablePricePro = getUnEditablePriceProByTaxType();
        isImportProsList.remove(unEditablePricePro);
		//允许新增时，导入是否新增列
		if(isAdd()) {
			isImportProsList.add("isnew");
		}
		return isImportProsList;
	}
	
	/**
	 * Keys and values are both "<entry key>.<property>". The map is built once and then reused.
	 */
	private Map<String,String> mustInputProMap = null;
	
	/**
	 * 获取必录项
	 */
	public Map<String,String> getMustInputProMap(){
		// A missing or blank compconfigid leaves an empty map, so nothing is required. Otherwise
		// the configured must-input fields are used, minus the price field locked by the tax type.
		// When adding is allowed, "<entry key>.materialnane" is always added.
		if(null == mustInputProMap) {
			mustInputProMap = new HashMap<>(1);
			IDataModel model = getModel();
			Object compConfigId = model.getValue("compconfigid");
			//如果配置为空或者有值但以空格填充，则返回空map，不影响
			if(null != compConfigId &&  String.valueOf(compConfigId).trim().length()>0) {
				mustInputProMap  = PdsCompConfigUtil.getMustInputValByCompConfig(compConfigId);
				StringBuilder proKey = new StringBuilder();
				//移除按计税类型不可编辑的单价字段
				proKey.append(getEntryKey());
		 		proKey.append('.');
		 		proKey.append(getUnEditablePriceProByTaxType());
				mustInputProMap.remove(proKey.toString());
			}
			//如果是新增行，则材料名称为必录项
			if(isAdd()) {
				StringBuilder proKey = new StringBuilder();
				proKey.append(getEntryKey());
				proKey.append('.');
				proKey.append("materialnane");
				mustInputProMap.put(proKey.toString(), proKey.toString());
			}
		}
		return mustInputProMap;
	}

	/**
	 * taxtype "2" locks taxprice. Any other value, including null, locks price.
	 */
	private String getUnEditablePriceProByTaxType() {
		//按计税类型获取不可编辑的单价字段
		String taxType = getModel().getDataEntity().getString("taxtype");
		StringBuilder proKey = new StringBuilder();
		if("2".equals(taxType)) {
			proKey.append("taxprice");
		}else {
			proKey.append("price");
		}
		return proKey.toString();
	}
	
	@Override
	public void afterImportOneRow(TableValueSetter ts, int rowIndex, boolean isUpdate) {
		super.afterImportOneRow(ts, rowIndex, isUpdate);
		if(isUpdate) {
			IDataModel model = getModel();
			 //废标处理
			 Object discardBid = model.getValue("isdiscardbid", rowIndex);
	         // Both flags are cast straight to boolean, so the model must hold non-null Boolean
	         // values for these rows.
	         if(!(boolean)discardBid) {
	        	 model.setValue("isdiscarded", 0, rowIndex);
	         }else {
	        	 Object rowVal = model.getValue("isdiscarded", rowIndex);
	        	 if((boolean)rowVal) {
	        		 model.setValue("price", 0, rowIndex);
	        		 model.setValue("taxitem", null, rowIndex);
	        	 }
	         }
		}else if(isAdd()) {
			//根据每行值，获取新增行
			Map<String, DynamicObject> purListIdColMap = getNotNewPurlistIdColMap();
			Object purlistId = ts.get("purlist", rowIndex);
			DynamicObject col = purListIdColMap.get(String.valueOf(purlistId));
			 //根据设置赋值
			copyColVal(col,ts, rowIndex);
		}
		
	}
	
	//不进行虚拟的列
	public List<String> unVirtual() {
		List<String> unVirtualCols = new ArrayList<>();
		unVirtualCols.add("project");
		unVirtualCols.add("purlist");
		unVirtualCols.add("material");
		unVirtualCols.add("taxitem");
		unVirtualCols.add("currency");
		return unVirtualCols;
	}
	
	/**
	 * For supplier users, the answer is the isadd flag on this model. For other users, that flag
	 * counts only when the parent is a quote bill or tender bill.
	 */
	public boolean isAdd() {
		if(PdsCommonUtils.isSupUser()) {
			boolean isAdd = getModel().getDataEntity().getBoolean("isadd");
			if(isAdd) {
				return true;
			}
		}else {
			IFormView parentView = getView().getParentView();
			if (null != parentView) {
				String entityKey = parentView.getEntityId();
				if("tnd_quotebill".equals(entityKey) || "tnd_tenderbill".equals(entityKey)) {
					boolean isAdd = getModel().getDataEntity().getBoolean("isadd");
					if(isAdd) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * dataRows maps a file row index to its cells by column position. Cell 0 is isnew because
	 * addSpecialPro puts it first. For example, a row whose first cell is the localized "yes" is
	 * treated as new. A missing row or any other text means the row is not new.
	 */
	public boolean isImportRowAddNew(int index) {
	    //检查是否新增下标为0 的值是否为是，若是则为新增
	    Map<Integer,String> rowMap = dataRows.get(index);
	    if(null != rowMap) {
	    	String val = dataRows.get(index).get(0);
			if(ResManager.loadKDString("是", "SrcPurlistImAndExportImpl_7", "scm-src-common", new Object[0]).equals(val)) {
				return true;
			}
	    }
		return false;
	}
	/**
	 * Maps the purchase-list primary key, as a string, to the grid row that holds it. Only rows
	 * that are not new are included. afterImport clears this map.
	 */
	public Map<String, DynamicObject> notNewPurListIdColMap =  new HashMap<>(8);
	
	/**
	 * 获取项目列表所有采购单（非新增）
	 */
	public Map<String, DynamicObject> getNotNewPurlistIdColMap() {
		if(notNewPurListIdColMap.size()>0) {
			return notNewPurListIdColMap;
		}
		DynamicObjectCollection cols = getModel().getEntryEntity(getEntryKey());
		for(DynamicObject col :cols) {
			boolean isNew = col.getBoolean("isnew");
			if(!isNew) {
				DynamicObject purlist = col.getDynamicObject("purlist");
				notNewPurListIdColMap.put(String.valueOf(purlist.getPkValue()), col);
			}
		}
		return notNewPurListIdColMap;
	}
	
	/**
	 * 赋值根据字段复制值
	 */
	public void copyColVal(DynamicObject col,TableValueSetter ts, int rowIndex) {
		//复制指定属性值
		if(null != col) {
			EntryGrid entryGrid = getView().getControl(getEntryKey());
			if(null == entryGrid) {
				return;
			}
			// The list of grid columns is filled from the entry grid. isnew and material are
			// always left to the file row.
			List<String> properties = DynamicObjectUtil.getContainerProperties(entryGrid);
			properties.remove("isnew");
			properties.remove("material");
			// This uses isImportProsList directly rather than getIsImportPros(). It relies on
			// getVal having already filled the list during this import, so imported columns are
			// not overwritten by copied values. The columns that only new rows take from the file
			// are removed below.
			properties.removeAll(isImportProsList);
            properties.remove("materialmodel");
            properties.remove("brand");
            properties.remove("materialnane");
            properties.remove("category");
            properties.remove("purlist");
			// purlistseq and suppliername are shown only on export. Names with no entity property
			// are skipped as well.
			for(String pro:properties) {
				if(Objects.equals("purlistseq", pro)||Objects.equals("suppliername", pro)) {
					continue;
				}
                IDataEntityProperty proPerty = findPro(pro);
				if(null == proPerty) {
					continue;
				}
				Object obj = col.get(pro);
				// Basedata is set by primary key, except packagename, which is set by its
				// packagename text, and compkey, which is set by its number.
				if(obj instanceof DynamicObject) {
					if("packagename".equals(pro)) {
						ts.set(pro, ((DynamicObject) obj).getString("packagename"), rowIndex);
						continue;
					}
					if("compkey".equals(pro)) {
						ts.set(pro, ((DynamicObject) obj).getString("number"), rowIndex);
						continue;
					}
					ts.set(pro, ((DynamicObject) obj).getPkValue(), rowIndex);
				}else if(obj instanceof DynamicObjectCollection) {
					// 拷贝上传的供应商附件
					ts.set(pro, PdsCommonUtils.cloneAttachment(col,pro), rowIndex);
				}else {
					// A value that cannot be read or set is logged, and the copy continues with
					// the next column.
					try {
						 ts.set(pro, col.get(pro), rowIndex);
					} catch (Exception exception) {
						BizLog.log(exception.getMessage());
					}
				}
			}
		}
	}


	@Override
	public boolean isImport(boolean isUpdate, Integer updateRowIndex, StringBuilder rowMsg, Map<String, Object> importDataMap) {
		Object proVal = importDataMap.get("unit");
		if(null != proVal) {
			Object material = null;
			if(isUpdate) {
				material = getModel().getValue("material", updateRowIndex.intValue());
			}
			return SrcExAndImportUtil.validateMaterialUnit(isUpdate, material, rowMsg, importDataMap);
		}
		return super.isImport(isUpdate, updateRowIndex, rowMsg, importDataMap);
	}
}
