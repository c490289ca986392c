/*
 * Fills selected quote rows with the latest price quoted in another project. Selected rows that
 * are not discarded are collected, and their org, supplier, material, unit and currency ids become
 * in-lists for a query on src_purlistf7 covering the last 720 days; the newest row per combination
 * is kept. setLastPrice then walks the selected grid rows again, looks each one up by the same
 * underscore key, writes one price field chosen by the project's tax type and decision type along
 * with the tax item and rate, and reports the count.
 */
package kd.scm.src.common.bizquery;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SrcDateUtils;

/**
 * 获取非本项目的、最近一次的报价信息
 *
 */
public class SrcLastPriceHandler implements ISrcReferPriceHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        // When no row is selected, nothing happens.
        if (PdsCommonUtils.isSelectEntry(context.getView(), "entryentity")) {            
            // 更新选中行的报价信息
            this.updateLastPrice(context);
        }
    }

    /**
     * 根据物料信息，获取历史报价单，设置最后一条的价格
     *
     * @param context
     */
    public void updateLastPrice(ExtPluginContext context) {
        // 需要更新的物料信息
        List<DynamicObject> rows = this.getUpdatePurlistRows(context);
        // The steps run in this order because the filter needs the collected rows, and the map
        // keys must match getPurlistKey.
        QFilter qfilters = this.getLastPurlistFilter(context, rows);
        Map<String, DynamicObject> lastPurlistMap = this.getLastPurlistRows(qfilters);
        
        // 设置最近一次的报价
        this.setLastPrice(context, lastPurlistMap);
    }

    /**
     * 获取需要计算的报价物料信息
     *
     * @param context
     * @return
     */
    public List<DynamicObject> getUpdatePurlistRows(ExtPluginContext context) {
        EntryGrid entryGrid = (EntryGrid) context.getView().getControl("entryentity");
        int[] rowIndexs = entryGrid.getSelectRows();
        List<DynamicObject> rows = new ArrayList<DynamicObject>(rowIndexs.length);
        for (int i = 0; i < rowIndexs.length; i++) {
            DynamicObject row = (DynamicObject) context.getView().getModel().getEntryRowEntity("entryentity", rowIndexs[i]);
            // Discarded rows are left out, so their ids do not widen the query.
            if (row.getBoolean("isdiscarded")) {
                continue;
            }
            rows.add(row);
        }
        return rows;
        
    }

    /**
     * 获取历史报价单的过滤条件
     *
     * @param context
     * @param rows 选中的行信息
     * @return
     */
    public QFilter getLastPurlistFilter(ExtPluginContext context, List<DynamicObject> rows) {
        // Each field becomes its own id set, so the filter can also return combinations that no
        // selected row has; the keyed lookup later ignores those.
        Set<Long> orgIds = rows.stream().map(e -> e.getLong("org.id")).collect(Collectors.toSet());
        QFilter qfilters = new QFilter("org", "in", orgIds);
        Set<Long> supplierIds = rows.stream().map(e -> e.getLong("supplier.id")).collect(Collectors.toSet());
        qfilters.and("supplier", "in", supplierIds);
        Set<Long> materialIds = rows.stream().map(e -> e.getLong("material.id")).collect(Collectors.toSet());
        qfilters.and("material", "in", materialIds);
        Set<Long> unitIds = rows.stream().map(e -> e.getLong("unit.id")).collect(Collectors.toSet());
        qfilters.and("unit", "in", unitIds);
        Set<Long> currencyIds = rows.stream().map(e -> e.getLong("currency.id")).collect(Collectors.toSet());
        qfilters.and("currency", "in", currencyIds);
        // Reaches back 720 days from server time.
        Date historyDate = SrcDateUtils.getDateByOffsetDay(TimeServiceHelper.now(), -720);
        qfilters.and("quotedate", ">=", historyDate);// 720天以内
        // A quote counts if any one of its four price or amount fields is positive.
        QFilter priceFilter = new QFilter("price", ">", BigDecimal.ZERO);
        priceFilter.or("taxprice", ">", BigDecimal.ZERO);
        priceFilter.or("amount", ">", BigDecimal.ZERO);
        priceFilter.or("taxamount", ">", BigDecimal.ZERO);
        qfilters.and(priceFilter);
        // Quotes from the current project are excluded by its primary key.
        qfilters.and("project", "!=", SrmCommonUtil.getPkValue(context.getProjectObj()));// 非本项目
        return qfilters;
    }

    /**
     * 获取最近一次的报价单
     *
     * @param qfilters 过滤条件
     * @return
     */
    public Map<String, DynamicObject> getLastPurlistRows(QFilter qfilters) {
        String selectFields = "org.id,supplier.id,material.id,unit.id,currency.id,price,taxprice,amount,taxamount,taxitem.id,taxrate,quotedate";

        // Rows are sorted by the five key fields and then by quote date, newest first, so the
        // first row per key is the latest quote.
        String orderby = "org,supplier,material,unit,currency, quotedate desc";
        
        DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7", selectFields, qfilters.toArray(), orderby);
        // Key example: org 1, supplier 2, material 3, unit 4 and currency 5 give "1_2_3_4_5", and
        // get(0) keeps the newest row for that key.
        return rows.stream().collect(Collectors.groupingBy(e -> e.getString("org.id")+ '_' + e.getString("supplier.id") + '_' + e.getString("material.id") + '_' + e.getString("unit.id") + '_' + e.getString("currency.id"), Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));

    }

    /**
     * 设置最后一次的报价信息
     *
     * @param context
     * @param lastPurlistMap
     */
    public void setLastPrice(ExtPluginContext context, Map<String, DynamicObject> lastPurlistMap) {
        // 项目的计税类型与定标方式
        String taxType = context.getProjectObj().getString("taxtype");
        String decisionType = context.getProjectObj().getString("decisiontype");
        
        EntryGrid entryGrid = (EntryGrid) context.getView().getControl("entryentity");
        // The grid selection is read again here instead of reusing the list built earlier.
        int[] rowIndexs = entryGrid.getSelectRows();
        int count = 0;
        for (int i = 0; i < rowIndexs.length; i++) {
            // Each selected row is matched with the same key format as the query map; rows with no
            // quote are skipped and not counted.
            String purlistKey = this.getPurlistKey(context.getView().getModel().getEntryRowEntity("entryentity", rowIndexs[i]));
            DynamicObject row = lastPurlistMap.get(purlistKey);
            if (null == row) {
                continue;
            }
            // Only one price field is written. Tax type 2 picks the untaxed fields and any other
            // value picks the taxed ones; decision type 1 picks the unit price and any other value
            // picks the total amount.
            if ("2".equals(taxType)) {// 未税
                if ("1".equals(decisionType)) {
                    //单价
                    context.getView().getModel().setValue("price", row.getBigDecimal("price"), rowIndexs[i]);
                } else {
                    // 合价
                    context.getView().getModel().setValue("amount", row.getBigDecimal("amount"), rowIndexs[i]);
                }
            } else {// 含税
                if ("1".equals(decisionType)) {
                    context.getView().getModel().setValue("taxprice", row.getBigDecimal("taxprice"), rowIndexs[i]);
                } else {
                    context.getView().getModel().setValue("taxamount", row.getBigDecimal("taxamount"), rowIndexs[i]);
                }
            }
            // Tax item and tax rate are copied for every matched row, whichever branch was taken.
            context.getView().getModel().setValue("taxitem", row.getLong("taxitem.id"), rowIndexs[i]);
            context.getView().getModel().setValue("taxrate", row.getBigDecimal("taxrate"), rowIndexs[i]);
            count++;
        }

        // The count covers only rows that found a matching quote.
        String message = String.format(ResManager.loadKDString("根据 “采购组织”、“供应商”、“物料”、“计量单位”及“币种”组合字段获取非本项目的最近报价，已更新记录数：%1$s。",
                "SrcLastPriceHandler_0", "scm-src-common", new Object[0]), count);
        context.getView().showMessage(ResManager.loadKDString("获取最近报价", "SrcLastPriceHandler_1", "scm-src-common", new Object[0]),
                message, MessageTypes.Default);
    }

    /**
     * Must build keys exactly as getLastPurlistRows does, otherwise lookups never match.
     */
    public String getPurlistKey(DynamicObject row) {
        return row.getString("org.id") + '_' + row.getString("supplier.id") + '_' + row.getString("material.id") + '_' + row.getString("unit.id") + '_' + row.getString("currency.id");
    }
}
