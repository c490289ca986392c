/*
 * Fills purchase-order reference prices into summary rows, one purchasing-organization group at a
 * time. process runs preProcess, then walks the context's object map. For each group it puts the
 * map key into the "org" parameter and installs that group's rows before calling
 * setOptimalPriceByOrg. That method collects material and unit ids from the rows and groups the
 * rows by a material_unit_currency key. It builds a purchase-order filter, narrows it to the
 * organizations from getAllOrgIds when that list is non-empty, and hands any matching orders to
 * setPurOrderPrice with the fields price2 and price3.
 */
package kd.scm.src.common.bizquery;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * Description: 采购订单单价
 */
public class SrcPurOrderPriceHandler implements ISrcReferPriceHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {

        // 预处理
        preProcess(context);

        // Each map key is an organization. The "org" parameter and the rows are overwritten on
        // every pass, so after the loop the context holds only the last group.
        for (Map.Entry<String, List<DynamicObject>> entry : context.getObjsMap().entrySet()) {
            // 按采购组织分组处理
            context.getParamMap().put("org", entry.getKey());
            context.setRows(entry.getValue().toArray(new DynamicObject[] {}));
            setOptimalPriceByOrg(context);
        }
    }

    /**
     * 按采购组织对汇总结果设置采购订单最低单价
     */
    public void setOptimalPriceByOrg(ExtPluginContext context) {

        DynamicObject[] rows = context.getRows();
        // An empty group returns before any purchase-order query is built.
        if (rows.length == 0) {
            return;
        }

        String materialField = getMaterialIdField(context);
        String unitField = getUnitIdField(context);
        // One currency from the parameter map is used for every row, both in the filter and in the
        // grouping key.
        long currencyId = PdsCommonUtils.object2Long(context.getParamMap().get("currency"));

        Set<Long> materialIds = Arrays.asList(rows).stream().map(e -> e.getLong(materialField))
                .collect(Collectors.toSet());
        Set<Long> unitIds = Arrays.asList(rows).stream().map(e -> e.getLong(unitField)).collect(Collectors.toSet());
        Set<Long> currencyIds = PdsCommonUtils.buildSet(new Long[] {currencyId});
        // The key joins string forms of the ids, e.g. material 101, unit 7 and currency 1 give
        // "101_7_1"; rows sharing a key form one list.
        Map<String, List<DynamicObject>> purlistMap = Arrays.asList(rows).stream()
                .collect(Collectors.groupingBy(e -> e.getString(materialField) + '_'
                        + e.getString(unitField) + '_' + String.valueOf(currencyId)));

        QFilter qfilters = getPurOrderFilter(materialIds, unitIds, currencyIds, 4 * 6);

        // 采购组织
        List<Long> purOrgIds = getAllOrgIds(context);
        // With a null or empty organization list the filter is not limited by organization.
        if (null != purOrgIds && purOrgIds.size() > 0) {
            qfilters.and("materialentry.entrypurorg", "in", purOrgIds);
        }

        Map<String, DynamicObject> purOrderMap = getPurOrderRows(qfilters);
        // When no order matches, the rows keep their existing price values.
        if (purOrderMap.size() > 0) {
            setPurOrderPrice(purlistMap, purOrderMap, "price2", "price3");
        }
    }

}
