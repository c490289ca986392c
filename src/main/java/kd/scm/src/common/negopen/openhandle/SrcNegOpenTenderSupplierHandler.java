/*
 * This runs only for offline purchase-list negotiations and reconciles the project's undecided
 * opening-supplier rows from source "9" against suppliers that have purchase-list quote rows. Rows
 * matching a quote in the current turn are marked as shortlisted and saved. Rows matching no quote
 * in any turn of the project are then deleted. Matching is by supplier id, or by package id plus
 * supplier id when the project's manage type is "2". The current-turn set is a subset of the
 * all-turns set, so a row marked in the first step is never deleted in the second.
 */
package kd.scm.src.common.negopen.openhandle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.pds.common.enums.SrcNegotiatetypeEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.negopen.ISrcNegOpenHandler;
import kd.scm.src.common.negopen.SrcNegOpenContext;

import org.apache.commons.lang.StringUtils;

/**
 * 离线寻源议标开标单其他场景开标
 */
public class SrcNegOpenTenderSupplierHandler implements ISrcNegOpenHandler {

    private static final long serialVersionUID = 1L;

    /**
     * 入口方法
     * @param context 议标开标上下文
     */
    @Override
    public void process(SrcNegOpenContext context) {
    	if (!StringUtils.equals(SrcNegotiatetypeEnums.OFFLINE_PURLIST.getValue(), context.getNegotiateType())) {
            // 非离线采购清单寻源议价，不进行处理
        	return;
        } 
        // This is decided once and passed to both steps, so lookup keys and row keys are built the
        // same way.
        boolean isByPackage = "2".equals(context.getNegBillObj().getString("project.managetype"));
        DynamicObject[] rows = getTenderSuppliers(context);
        // With no undecided rows there is nothing to mark or delete.
        if (rows.length == 0) {
        	return;
        }
        updateTenderSupplier(context, rows, isByPackage);
        deleteTenderSupplier(context, rows, isByPackage);
    }

    /**
     * 若入围供应商存在本轮次报价明细，将确认入围
     * 1.根据项目和轮次获取报价明细   2可根据供应商id或者供应商id+包id匹配入围供应商行
     * 3.若供应商行在报价明细中，则将是否入围设为"1"
     * @param context
     * @param rows 供应商表row
     */
    public void updateTenderSupplier(SrcNegOpenContext context, DynamicObject[] rows, boolean isByPackage) {
    	List<DynamicObject> rowList = new ArrayList<DynamicObject>(rows.length);
    	Set<String> pkgSupSet = getPkgSupSet(context, true, isByPackage);
    	// With no quote rows in this turn, nothing is marked and nothing is saved.
    	if (pkgSupSet.size() == 0) {
    		return;
    	}
    	for (DynamicObject row : rows) {
    		String pkgSupkey = getPkgSupkey(row, isByPackage);
        	if(pkgSupSet.contains(pkgSupkey)) {
        		// Only the in-memory row changes here, and the same array is later passed to the
        		// delete step.
        		row.set("istender", "1");
        		rowList.add(row);
        	}
        }
    	PdsCommonUtils.saveDynamicObjects(rowList);
    }
    
    
    /**
     * 若入围供应商在项目下不存在报价明细，则将其删除
     * 1.根据项目获取全部报价明细   2可根据供应商id或者供应商id+包id匹配
     * @param context
     * @param   rows 供应商
     */
    public void deleteTenderSupplier(SrcNegOpenContext context, DynamicObject[] rows, boolean isByPackage) {
    	//项目下全部轮次的报价明细
    	Set<String> allPkgSupSet = getPkgSupSet(context, false, isByPackage);
    	// If the project has no quote rows at all, no row is deleted, even though none would
    	// match.
    	if (allPkgSupSet.size() == 0) {
    		return;
    	}
    	Set<Long> pkIdSet = new HashSet<Long>();
    	for (DynamicObject row : rows) {
    		String pkgSupkey = getPkgSupkey(row, isByPackage);
        	if (!allPkgSupSet.contains(pkgSupkey)) {
        		pkIdSet.add(row.getLong("id"));
        	}
        }
    	if (pkIdSet.size() > 0) {
    		QFilter qfilter = new QFilter("id", "in", pkIdSet);
    		// Rows are deleted by primary key in one call, and only when at least one unmatched
    		// row was found.
    		DeleteServiceHelper.delete("src_bidopensupplier", qfilter.toArray());
    	}
    }
    
    /**
     * 获取项目id下未明确是否入围的开标明细
     */
    public DynamicObject[] getTenderSuppliers(SrcNegOpenContext context) {
    	QFilter qfilters = new QFilter("billid", "=", context.getProjectId());
        // 未明确是否入围
        qfilters.and("istender", "=", "0");
        qfilters.and("source", "=", "9");
    	return BusinessDataServiceHelper.load("src_bidopensupplier", "package,supplier,istender", qfilters.toArray());
    }
    
    /**
     * 根据不同情况，查询出供应商集合
     * @param context 议标开标上下文
     * @param isByTurns 是否根据轮次查詢
     * @param isByPackage 是否根据分包查询
     */
	public Set<String> getPkgSupSet(SrcNegOpenContext context, boolean isByTurns, Boolean isByPackage) {
		QFilter qfilters = new QFilter("project", "=", context.getProjectId());
		// Quote rows without a supplier are left out, so they add no key.
		qfilters.and("supplier", ">", 0);
		// Passing false widens the set to every turn of the project, which is what the delete step
		// uses.
		if (isByTurns) {
			qfilters.and("turns", "=", context.getTurns());
		}
		DynamicObjectCollection rows = QueryServiceHelper.query(
	                "src_purlistf7", "package.id,suppliertype,supplier.id", qfilters.toArray());
		if (isByPackage) {
			// For example, package 1001 and supplier 2002 give "1001|2002"; getPkgSupkey builds
			// row keys in this same format so that contains can match.
			return rows.stream().map(e -> e.getString("package.id") + '|' + e.getString("supplier.id")).collect(Collectors.toSet());
		}
		return rows.stream().map(e -> e.getString("supplier.id")).collect(Collectors.toSet());
	}
	
	public String getPkgSupkey(DynamicObject row, boolean isByPackage) {
		if (isByPackage) {
	    	return row.getString("package.id") + '|' + row.getString("supplier.id");
	    }
		return row.getString("supplier.id");
	}
	
}
