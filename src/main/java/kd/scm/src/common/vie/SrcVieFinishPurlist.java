/*
 * Runs when a bidding round finishes and pushes the winning quote values onto the supplier
 * material lines. It reads the round's quote details, groups them by supplier, material list and
 * source entry, and loads the material lines that the quotes point to. From the newest quote for
 * each line it copies prices, sets the line status, copies extension fields and mirrors the values
 * onto a linked negotiation line. The changed lines go to SrcVieFacade.setFinishData;
 * closeOtherPurlist then marks the same suppliers' other open lines for the same material lists as
 * closed.
 */
package kd.scm.src.common.vie;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.vie.PdsVieContext;

/**
 * 竞价成功，更新供应商物料
 */
public class SrcVieFinishPurlist implements ISrcVieFinish {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(PdsVieContext context) {

        QFilter quotefilter = new QFilter("project", "=", context.getProjectId()).and("turns", "=", context.getTurns()).and("vieturns", "=", context.getVieturns());
        String selectetem = DynamicObjectUtil.getSelectfields("src_vie_detailf7", true);
        // Sorting by srcentryid and then quotedate descending puts the newest quote first within
        // each source entry. groupingBy keeps that order, so dynobj.get(0) below is the latest
        // quote: quotes at 10:00 and 10:05 for entry 100 yield the 10:05 one.
        DynamicObjectCollection dycol = QueryServiceHelper.query("src_vie_detailf7", selectetem, quotefilter.toArray(), "srcentryid,quotedate desc");
        // With no quotes for this project, turn and bidding turn, nothing is written and no other
        // lines are closed.
        if (dycol == null || dycol.size() == 0) {
            return;
        }

        // 保存报价明细供应商Id
        Map<String, List<DynamicObject>> mapsupplierobj = dycol.stream().collect(Collectors.groupingBy(e -> e.getString("supplier")));
        // 保存报价明细物料清单Id
        Map<String, List<DynamicObject>> mappurlistobj = dycol.stream().collect(Collectors.groupingBy(e -> e.getString("purlist")));
        // The group keys are string ids; they are turned back into Long values for the "in"
        // filters used later.
        Set<Long> purlistids = mappurlistobj.keySet().stream().map(e -> Long.valueOf(e)).collect(Collectors.toSet());
        // 保存报价明细源单据Id
        Map<String, List<DynamicObject>> mapsrcentry = dycol.stream().collect(Collectors.groupingBy(e -> e.getString("srcentryid")));
        Set<Long> entryids = mapsrcentry.keySet().stream().map(e -> Long.valueOf(e)).collect(Collectors.toSet());

        // 获取当前供应商物料清单
        selectetem = DynamicObjectUtil.getSelectfields("src_purlistf7", true);
        // Each quote's srcentryid is the id of a src_purlistf7 line, so these are exactly the
        // lines that received quotes in this round.
        DynamicObject[] purobjs = BusinessDataServiceHelper.load("src_purlistf7", selectetem, new QFilter[] {new QFilter("id", "in", entryids)});
        // 获取谈判物料及供应商
        Set<Long> negeids = Arrays.asList(purobjs).stream().map(e -> e.getLong("srcentryid")).collect(Collectors.toSet());
        DynamicObject[] negopurobjs = BusinessDataServiceHelper.load("src_purlistf7", selectetem, new QFilter[] {new QFilter("id", "in", negeids)});

        // Ids are unique, so each group has one element, and the map simply goes from the
        // negotiation line's id to that line.
        Map<String, DynamicObject> mapneg = Arrays.asList(negopurobjs).stream().collect(Collectors.groupingBy(e -> e.getString("id"), Collectors.collectingAndThen(Collectors.toList(), va -> {
            return (va.get(0));
        })));

        List<String> fields = context.getExtProperties();
        Set<String> aliaskeys = new HashSet<String>(16);
        for (DynamicObject purobj : purobjs) {
            List<DynamicObject> dynobj = mapsrcentry.get(purobj.getString("id"));
            if (dynobj == null || dynobj.size() == 0) {
                continue;
            }
            setPurlistValue(purobj, dynobj.get(0));
            // isdiscarded was just overwritten from the quote by setPurlistValue, so the quote's
            // discard flag decides between the DISCARDED and OPENED status.
            boolean discardStatu = purobj.getBoolean("isdiscarded");
            if (discardStatu) {
                purobj.set("entrystatus", ProjectStatusEnums.DISCARDED.getValue());
            } else {
                purobj.set("entrystatus", ProjectStatusEnums.OPENED.getValue());
            }
            // 拷贝其他需要的字段
            if (null != fields && fields.size() > 0) {
                // Extra fields are copied only when the context lists extension property names;
                // aliaskeys is a single set shared by every call in the loop.
                PdsCommonUtils.copyDynamicObjectValue(dynobj.get(0), purobj, fields, aliaskeys, -1);
            }
            // 处理谈判价格
            DynamicObject negobj = mapneg.get(purobj.getString("srcentryid"));
            if (null != negobj) {
                // The material line, which now holds the quote values, is the source here, so the
                // negotiation line receives the same prices as the winning quote.
                setPurlistValue(negobj, purobj);
            }
        }

        // Updated lines are handed over under "purlistid", and negotiation lines under "negotiate"
        // only when at least one was loaded.
        SrcVieFacade.setFinishData(context, "purlistid", purobjs);
        if (negopurobjs.length > 0) {
            SrcVieFacade.setFinishData(context, "negotiate", negopurobjs);
        }
        // 关闭其他物料明细
        closeOtherPurlist(context, mapsupplierobj, purlistids, entryids);

    }

    /**
     * Loads lines in status "C" that belong to the quoting suppliers and material lists but are
     * not the quoted entries. It indexes them by "supplierId|purlistId" and sets each one matched
     * by a quote to "D". For example, a quote from supplier 5 on material list 7 closes every
     * other open line under key "5|7".
     */
    protected void closeOtherPurlist(PdsVieContext context, Map<String, List<DynamicObject>> mapsupplierobj, Set<Long> purlistids, Set<Long> entryids) {
        List<DynamicObject> otherpurlist = new ArrayList<DynamicObject>(entryids.size());
        Set<Long> supplierids = mapsupplierobj.keySet().stream().map(e -> Long.valueOf(e)).collect(Collectors.toSet());
        QFilter otherfilter = new QFilter("supplier", "in", supplierids);
        otherfilter.and("purlist", "in", purlistids);
        otherfilter.and("entryid", "not in", entryids);
        otherfilter.and("entrystatus", "=", "C");// 已开启
        // Only the fields needed to match and change the status are loaded.
        DynamicObject[] otherobjs = BusinessDataServiceHelper.load("src_purlistf7", "suppliertype,supplier,purlist,entrystatus", otherfilter.toArray());
        // When no other open line exists, nothing is handed to the facade under "purlist_id".
        if (otherobjs == null || otherobjs.length == 0) {
            return;
        }
        Map<String, List<DynamicObject>> othermap = Arrays.asList(otherobjs).stream()
                .collect(Collectors.groupingBy(e -> e.getString("supplier.id") + '|' + e.getString("purlist.id")));
        String key = null;
        for (Map.Entry<String, List<DynamicObject>> entry : mapsupplierobj.entrySet()) {
            for (DynamicObject quote : entry.getValue()) {
                key = entry.getKey() + "|" + quote.getString("purlist");
                if (othermap.get(key) == null || othermap.get(key).size() == 0) {
                    continue;
                }
                for (DynamicObject purlist : othermap.get(key)) {
                    purlist.set("entrystatus", "D");// 已关闭
                    otherpurlist.add(purlist);
                }
            }
        }

        SrcVieFacade.setFinishData(context, "purlist_id", otherpurlist.toArray(new DynamicObject[otherpurlist.size()]));
    }

    /**
     * Copies tax, price, amount, currency, exchange-rate, local-currency and quote-metadata values
     * from the source to the target. It is used both for quote to material line and for material
     * line to negotiation line, so every field read must exist on both source types. The
     * exchange-rate table is read as "exratetable" and written as "exratetable_id".
     */
    protected void setPurlistValue(DynamicObject purlistobj, DynamicObject quoteobj) {
        purlistobj.set("vieratio", quoteobj.getBigDecimal("vieratio"));// 竞价比例
        purlistobj.set("viediffer", quoteobj.getBigDecimal("viediffer"));// 竞价差额

        purlistobj.set("taxitem", quoteobj.getLong("taxitem"));// 税目
        purlistobj.set("taxrate", quoteobj.getBigDecimal("taxrate"));// 税率
        purlistobj.set("price", quoteobj.getBigDecimal("price"));// 单价
        purlistobj.set("taxprice", quoteobj.getBigDecimal("taxprice"));// 含税单价
        purlistobj.set("amount", quoteobj.getBigDecimal("amount"));// 金额
        purlistobj.set("tax", quoteobj.getBigDecimal("tax"));// 税额
        purlistobj.set("taxamount", quoteobj.getBigDecimal("taxamount"));// 价税合计
        purlistobj.set("currency", quoteobj.getLong("currency"));// 币别
        purlistobj.set("exratetable_id", quoteobj.get("exratetable"));// 汇率表
        purlistobj.set("exratedate", quoteobj.getDate("exratedate"));// 汇率日期
        purlistobj.set("exrate", quoteobj.getBigDecimal("exrate"));// 汇率
        purlistobj.set("quotation", quoteobj.getString("quotation"));
        purlistobj.set("loccurr", quoteobj.getLong("loccurr"));// 本位币币别
        purlistobj.set("locprice", quoteobj.getBigDecimal("locprice"));// 本位币单价
        purlistobj.set("loctaxprice", quoteobj.getBigDecimal("loctaxprice"));// 本位币含税单价
        purlistobj.set("locamount", quoteobj.getBigDecimal("locamount"));// 本位币金额
        purlistobj.set("loctaxamount", quoteobj.getBigDecimal("loctaxamount"));// 本位币价税合计

        purlistobj.set("quotedate", quoteobj.getDate("quotedate"));// 报价时间
        purlistobj.set("note", quoteobj.getString("note"));// 备注
        purlistobj.set("ispresent", quoteobj.getString("ispresent"));// 是否赠品
        purlistobj.set("isdiscarded", quoteobj.getString("isdiscarded"));// 是否弃标
        purlistobj.set("costdetail", quoteobj.getString("costdetail"));// 费用明细
    }

}
