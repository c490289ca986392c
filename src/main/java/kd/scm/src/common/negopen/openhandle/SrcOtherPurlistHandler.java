/*
 * This closes opened purchase-list rows in other turns of the same project that belong to the
 * supplier and purchase-list pairs negotiated now. It loads candidate rows from other turns and
 * builds the set of pairs still quoted in the current turn. For each pair in the context, it marks
 * matching rows closed, clears their result, order ratio and confirmed quantity, and saves them
 * together. Offline negotiations close rows for every pair in the context; online ones only for
 * pairs that also appear in that quoted set.
 */
package kd.scm.src.common.negopen.openhandle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.negopen.ISrcNegOpenHandler;
import kd.scm.src.common.negopen.SrcNegOpenContext;

/**
 * 其他单据供应商处理
 * <p>
 * 1、关闭议价供应商及清单在其他轮次中已开标的明细行。
 * </p>
 */
public class SrcOtherPurlistHandler implements ISrcNegOpenHandler {
    
    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcNegOpenContext context) {
        closeOtherPurlists(context);
    }
    
    protected void closeOtherPurlists(SrcNegOpenContext context) {
        // 其他单据供应商明细
        List<DynamicObject> rows = getOtherPurlists(context);
        // With no opened rows in other turns there is nothing to close, and the current-turn query
        // is not run.
        if (null == rows || rows.size() == 0) {
            return;
        }

         // 报价清单
        Set<String> quoteSupplier_purlist = getQuoteSupplier_purlist(context);
        List<DynamicObject> otherPurlistList = new ArrayList<DynamicObject>();
        // 关闭其他轮次中议价供应商及清单对应的明细
         for (String supplier_purlist : context.getSupplier_purlistSet()) {
            // For example, online, a pair "1001_2002" with no quoted current-turn row is skipped,
            // and its older rows stay opened.
            if(!context.isOffline() && !quoteSupplier_purlist.contains(supplier_purlist)) {
                continue;
            }
            // Pairs must be "supplierId_purlistId" with numeric parts: "1001_2002" yields supplier
            // 1001 and list 2002, while any other format makes parseLong or the index throw.
            String[] splits = supplier_purlist.split("\\_");
            long supplierId = Long.parseLong(splits[0]);
            long purlistId = Long.parseLong(splits[1]);
            //备选采购清单中根据供应商和清单查找数据
             List<DynamicObject> otherPurlistRows = rows.stream().filter(e -> e.getLong("supplier.id") == supplierId
                    && e.getLong("purlist.id") == purlistId).collect(Collectors.toList());
             if (otherPurlistRows != null && otherPurlistRows.size() > 0) {
                 for (DynamicObject otherPurlistRow : otherPurlistRows) {
                     // Each matched row is closed and its award fields cleared, then collected for
                     // one save at the end.
                     otherPurlistRow.set("entrystatus", ProjectStatusEnums.CLOSED.getValue());
                     // 报价结果
                     otherPurlistRow.set("result", null);
                     otherPurlistRow.set("orderratio", null);
                     otherPurlistRow.set("cfmqty", null);
                     // 需更新状态
                     otherPurlistList.add(otherPurlistRow);
                 }
             }
        }
         PdsCommonUtils.saveDynamicObjects(otherPurlistList);
    }
    
    /**
     * 获取其他单据
     * <p>
     * 满足条件数据内容：<br/>
     * 1、相同供应商；<br/>
     * 2、相同清单；<br/>
     * 3、相同项目；<br/>
     * 4、非本次轮次的已开标明细，存在来源明细时限定为议价明细的来源行。
     */
     protected List<DynamicObject> getOtherPurlists(SrcNegOpenContext context) {
        QFilter qfilter = new QFilter("project", "=", context.getProjectId());
        qfilter.and("turns", "!=", context.getTurns());
        qfilter.and("entrystatus", "=", ProjectStatusEnums.OPENED.getValue());
        qfilter.and("supplier", "in", context.getSupplierIds());
        qfilter.and("purlist", "in", context.getPurlistIds());
        // Rows of this negotiation are excluded even when they match the other conditions.
        qfilter.and("id", "not in", context.getNegEntryIds());
        // 议价明细的来源明细id
        Set<Long> netSrcentryIds = new HashSet<Long>(context.getNegEntryRows().size());
        for (DynamicObject negEntryRow : context.getNegEntryRows()) {
            Long srcEntryId = PdsCommonUtils.object2Long(negEntryRow.get("srcentryid"));
            // Only positive source ids count, so entries without a source add nothing.
            if (srcEntryId > 0) {
                netSrcentryIds.add(srcEntryId);
            }
        }
        if(null != netSrcentryIds && netSrcentryIds.size() > 0) {
            // When any entry has a source row, candidates are narrowed to those source rows;
            // otherwise every opened row of the pairs in other turns qualifies.
            qfilter.and("id", "in", netSrcentryIds);
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load("src_purlistf7", 
                "suppliertype,supplier,purlist,entrystatus,result,orderratio,cfmqty",
                qfilter.toArray());
        return Arrays.asList(rows);
    }
     
    
    /**
     * 获取报价单中供应商_采购清单
     */
    private Set<String> getQuoteSupplier_purlist(SrcNegOpenContext context) {
        QFilter qfilter = new QFilter("project", "=", context.getProjectId());
        qfilter.and("turns", "=", context.getTurns());
        // Only current-turn rows still in quoted state count, excluding this negotiation's own
        // entries.
        qfilter.and("entrystatus", "=", ProjectStatusEnums.QUOTED.getValue());
        qfilter.and("id", "not in", context.getNegEntryIds());
        DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7", "suppliertype,supplier.id,purlist.id",
                qfilter.toArray());
        // 供应商_采购清单
        return rows.stream().map(e -> e.getString("supplier.id") + '_' + e.getString("purlist.id"))
                .collect(Collectors.toSet());
    }
}
