/*
 * Fills historical contract prices into reference rows. process groups the rows by org through
 * preProcess, then for each group it sets the org parameter and replaces the context rows before
 * setOptimalPriceByOrg runs. That method groups the rows by material and queries contract entries
 * from the last 24 months in the given currency, limited to the permitted orgs when there are any.
 * It writes the latest price to price12/price13 and the lowest price to price14/price15.
 */
package kd.scm.src.common.bizquery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 参考物料过往的历史合同价格
 * <br>1.最近价（price12/price13）：最近24个月内，合同的最近一次价格；
 * <br>2.最低价（price14/price15）：最近24个月内，合同的最低价格。
 *
 */
public class SrcHistoryPriceHandler implements ISrcReferPriceHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        if (null != context.getRows() && context.getRows().length != 0) {
            preProcess(context);
            // The context rows are overwritten for each group, so after the loop they hold only
            // the last group's rows.
            for (Map.Entry<String, List<DynamicObject>> entry : context.getObjsMap().entrySet()) {
                context.getParamMap().put("org", entry.getKey());
                context.setRows(entry.getValue().toArray(new DynamicObject[0]));
                // 按照不同采购组织设置
                this.setOptimalPriceByOrg(context);
            }
        }
    }

    /**
     * 按采购组织设置价格
     *
     * @param context
     */
    public void setOptimalPriceByOrg(ExtPluginContext context) {
        Map<Long, List<DynamicObject>> purlistMap = getUpdatePurlistRows(context);
        if (purlistMap.size() == 0) {
            return;
        }
        List<DynamicObject> purlistList = new ArrayList<DynamicObject>();

        long currentyId = PdsCommonUtils.object2Long(context.getParamMap().get("currency"));
        // Twenty-four months become 720 days inside getHistoryPurlistFilter.
        QFilter qfilters = this.getHistoryPurlistFilter(purlistMap.keySet(), currentyId, 24);// 时间范围24个月
        List<Long> purOrgIds = this.getAllOrgIds(context);
        // A null list means no org limit; otherwise contracts are limited to the orgs that the
        // group's org level covers.
        if (null != purOrgIds && purOrgIds.size() > 0) {// 历史合同的采购组织也需要满足采购组织权限
            qfilters.and("entry_org", "in", purOrgIds);
        }
        // Both queries use the same filter and differ only in sort order: newest first here,
        // lowest local price first below.
        Map<Long, DynamicObject> lastPurlistMap = this.getHistoryPurlistRows(qfilters, "lastprice", "1");// 采购合同最近一次的价格
        if (lastPurlistMap.size() > 0) {
            setOptimalPrice(purlistMap, purlistList, lastPurlistMap, "price12", "price13");
        }
        Map<Long, DynamicObject> historyPurlistMap = this.getHistoryPurlistRows(qfilters, "optimalprice", "1");// 时间范围内的最低价
        if (historyPurlistMap.size() > 0) {
            setOptimalPrice(purlistMap, purlistList, historyPurlistMap, "price14", "price15");
        }
    }

    /**
     * 需要更新的行，按物料ID分组
     *
     * @param context
     * @return
     */
    public Map<Long, List<DynamicObject>> getUpdatePurlistRows(ExtPluginContext context) {
        DynamicObject[] rows = context.getRows();
        String fieldName = this.getMaterialIdField(context);
        // Material ids are read from the field named by fieldnamematerial, which defaults to
        // material.id.
        return Arrays.asList(rows).stream().collect(Collectors.groupingBy(e -> e.getLong(fieldName)));
    }
}
