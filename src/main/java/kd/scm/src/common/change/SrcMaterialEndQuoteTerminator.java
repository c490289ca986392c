/*
 * Ends quoting for the materials listed in the "src_materialend" component data of a bid change.
 * handle makes two passes over that data: entries without a supplier select purchase-list rows
 * through their parent "purlist" field, and entries with a supplier select rows by their own id,
 * which are then narrowed to the matching purlist and supplier pairs. Each pass applies one filter
 * to both "src_purlistf7" and "src_contractentry". Every matched row is marked invalid, its rank,
 * results, ratios, confirmed quantity and prices are cleared, and the rows are saved together.
 * getPurlistIds and getSupplierIds each load the component data again.
 */
package kd.scm.src.common.change;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;

public class SrcMaterialEndQuoteTerminator implements IDataHandleService {
    
    private static final long serialVersionUID = 1L;
    
    @Override
    public HandleResult handle(HandleEvent handleEvent) {
        HandleResult result = new HandleResult();
        
        DynamicObject bidChangeObj = handleEvent.getObj();
        
        // First pass: entries whose supplier.id is 0 end the material for every supplier row under
        // the parent purchase list.
        Set<Long> purlistIds = getPurlistIds(bidChangeObj, false);
        // getPurlistIds returns null when the component or its entries are missing, and an empty
        // set when no entry meets the supplier condition, so both cases are checked.
        if (null != purlistIds && purlistIds.size() > 0) {
            QFilter qfilter = getQFilter(bidChangeObj, purlistIds, false);
            // With null supplierIds, updatePurlistStatus resets every loaded row that passes the
            // filter.
            updatePurlistStatus("src_purlistf7", qfilter, null);
            updatePurlistStatus("src_contractentry", qfilter, null);
        }
        
        // Second pass: entries that name a supplier end the material only for that supplier.
        purlistIds = getPurlistIds(bidChangeObj, true);
        if (null != purlistIds && purlistIds.size() > 0) {
            // Keys have the form "purlistId_supplierId", which isNeedChange rebuilds from each
            // loaded row.
            Set<String> supplierIds = getSupplierIds(bidChangeObj);
            QFilter qfilter = getQFilter(bidChangeObj, purlistIds, true);
            updatePurlistStatus("src_purlistf7", qfilter, supplierIds);
            updatePurlistStatus("src_contractentry", qfilter, supplierIds);
        }
        
        String message = ResManager.loadKDString("变更成功",
                "SrcMaterialEndQuoteTerminator_0", "scm-src-common");
        result.setSuccess(true);
        result.setMessage(message);
        
        return result;
    }

    private void updatePurlistStatus(String entityName, QFilter qfilter, Set<String> supplierIds) {
        // Loads only the key fields and the fields that updateStatus overwrites.
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityName,
                "purlist,supplier,entrystatus,entrystatus2," +
                        "rank,sysresult,result,orderratio,cfmqty,price4,price5,price6,price7", qfilter.toArray());
        if (rows.length == 0) {
            return;
        }
        // entrystatus2 is set only on "src_purlistf7" rows.
        boolean isEntrystatus2 = "src_purlistf7".equals(entityName);
        List<DynamicObject> rowList = new ArrayList<>(rows.length);
        // An empty supplier set is treated like null, so every loaded row is changed.
        if (null == supplierIds || supplierIds.size() == 0) {
            for (DynamicObject row : rows) {
                updateStatus(row, rowList, isEntrystatus2);
            }
        } else {
            for (DynamicObject row : rows) {
                if (isNeedChange(row, supplierIds)) {
                    updateStatus(row, rowList, isEntrystatus2);
                }
            }
        }

        // All changed rows are saved in one call, and the list may be empty when no row matches a
        // supplier key.
        PdsCommonUtils.saveDynamicObjects(rowList);
    }

    /**
     * Marks the row invalid, also sets it terminated when isEntrystatus2 is true, resets rank to
     * 0, clears the decision and price fields, and adds the row to rowList for the caller to save.
     */
    public void updateStatus(DynamicObject row, List<DynamicObject> rowList, boolean isEntrystatus2) {
        row.set("entrystatus", ProjectStatusEnums.INVALID.getValue());
        if (isEntrystatus2) {
            row.set("entrystatus2", ProjectStatusEnums.TERMINATED.getValue());
        }
        row.set("rank", 0);
        row.set("sysresult", null);
        row.set("result", null);
        row.set("orderratio", null);
        row.set("cfmqty", null);
        row.set("price4", null);
        row.set("price5", null);
        row.set("price6", null);
        row.set("price7", null);
        rowList.add(row);
    }

    private boolean isNeedChange(DynamicObject row, Set<String> supplierIds) {
        // For example, a row with id 101 and supplier 7 gives "101_7", which matches an entry
        // whose purlist.id is 101 and whose supplier.id is 7.
        String key = row.getString("id") + '_' + row.getString("supplier.id");
        if (supplierIds.contains(key)) {
            return true;
        }
        return false;
    }

    private Set<Long> getPurlistIds(DynamicObject bidChangeObj, boolean isBySupplier) {
        DynamicObject materialChgObj = TemplateUtil.getComponentData(bidChangeObj.getString("id"), "src_materialend");
        if (null == materialChgObj) {
            return null;
        }
        DynamicObjectCollection rows = materialChgObj.getDynamicObjectCollection("entryentity");
        if (rows == null || rows.size() == 0) {
            return null;
        }

        if (isBySupplier) {
            // Supplier entries give the row's own id, and getQFilter then matches it against "id".
            return rows.stream().filter(e -> e.getLong("supplier.id") > 0)
                    .map(e -> e.getLong("purlist.id")).collect(Collectors.toSet());
        } else {
            // Entries without a supplier give the parent purchase-list id, and getQFilter then
            // matches it against the row's "purlist" field.
            return rows.stream().filter(e -> e.getLong("supplier.id") == 0)
                    .map(e -> e.getLong("purlist.purlist.id")).collect(Collectors.toSet());
        }

    }
    
    /**
     * Does not check for missing component data; handle calls it only after getPurlistIds(…, true)
     * has returned a non-empty set.
     */
    private Set<String> getSupplierIds(DynamicObject bidChangeObj) {
        DynamicObject materialChgObj = TemplateUtil.getComponentData(bidChangeObj.getString("id"), "src_materialend");
        DynamicObjectCollection rows = materialChgObj.getDynamicObjectCollection("entryentity");
        Set<String> supplierIds = rows.stream().filter(e -> e.getLong("supplier.id") > 0)
                .map(e -> e.getString("purlist.id") + '_' + e.getString("supplier.id")).collect(Collectors.toSet());
        return supplierIds;
    }
    
    /**
     * Only rows in one of the six listed statuses are changed, and rows in any other status stay
     * as they are.
     */
    private QFilter getQFilter(DynamicObject bidChangeObj, Set<Long> purlistIds, boolean isBySupplier) {
        Set<String> statusSet = new HashSet<String>(4);
        statusSet.add(ProjectStatusEnums.TOQUOTE.getValue());
        statusSet.add(ProjectStatusEnums.QUOTED.getValue());
        statusSet.add(ProjectStatusEnums.OPENED.getValue());
        statusSet.add(ProjectStatusEnums.CLOSED.getValue());
        statusSet.add(ProjectStatusEnums.DECIDED.getValue());
        statusSet.add(ProjectStatusEnums.SIGNED.getValue());
        
        QFilter qfilter = null;
        if (isBySupplier) {
            qfilter = new QFilter("id", "in", purlistIds);
        } else {
            qfilter = new QFilter("purlist", "in", purlistIds);
        }
        qfilter.and("entrystatus", "in", statusSet);
        // Rows without a supplier are never selected.
        qfilter.and("supplier", ">", 0);
        
        return qfilter;
    }
}
