/*
 * Default helpers shared by the reference-price plugins. preProcess groups the context rows by
 * purchase organisation into the objects map; callers iterate that map and put each group's key
 * into the parameter map as org, and getAllOrgIds reads that org together with the orglevel stored
 * by preProcess. The filter builders and row loaders query contract entries or purchase orders and
 * keep only the first row per key after sorting, so the sort order decides whether the newest or
 * the cheapest price wins. The set methods then copy those prices onto matching rows.
 */
package kd.scm.src.common.bizquery;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.ParamUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.OrgAndUserUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SrcDateUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * 获取参考价接口
 */
@SdkPublic
public interface ISrcReferPriceHandler extends IExtPluginHandler {

    /**
     * 预处理参考价数据：按采购组织对行分组，行上采购组织为空时使用传入的采购组织
     */
    default void preProcess(ExtPluginContext context) {
        // When there are no rows nothing happens, and the objects map stays as it was.
        if (null != context.getRows() && context.getRows().length != 0) {
            // A map the caller has already filled is kept as is, so grouping happens once per
            // context.
            if (null != context.getObjsMap() && context.getObjsMap().size() > 0) {
                // 已分组，无需处理
                return;
            } else {
                // 用户权限
                String orgLevel = PdsCommonUtils.object2String(
                        ParamUtil.getParamObj("0DUM2+6E41IA", "orgscopetype"), "0");
                // Org scope type 0 puts every row into one group keyed "0" and stores no orglevel,
                // so getAllOrgIds later returns null and no organisation limit is applied.
                if ("0".equals(orgLevel)) {
                    context.getObjsMap()
                            .put("0", Arrays.asList(context.getRows()));
                } else {
                    // 按采购组织分组
                    context.getParamMap().put("orglevel", orgLevel);
                    // The fallback org comes from the purorg parameter, and the row field to group
                    // on is named by orgfieldname, which defaults to org.
                    long purOrgId = PdsCommonUtils.object2Long(context.getParamMap().get("purorg"));
                    String orgFieldName = PdsCommonUtils.object2String(context.getParamMap().get("orgfieldname"), "org");
                    List<DynamicObject> objList = new ArrayList<DynamicObject>(context.getRows().length);
                    for (DynamicObject row : context.getRows()) {
                        // 采购组织为空，设置为传入的采购组织
                        long entryPurOrgId = row.getLong(orgFieldName + "." + "id");
                        // A row with no organisation is written back with the fallback org so it
                        // joins that group; this changes the row objects themselves.
                        if (entryPurOrgId == 0) {
                            row.set(orgFieldName + "_id", purOrgId);
                        }
                        objList.add(row);
                    }
                    // Group keys are the org ids as strings; for example, rows with orgs 100, 100
                    // and 200 give the keys "100" and "200".
                    Map<String, List<DynamicObject>> objsMap = objList.stream().collect(Collectors.groupingBy(e -> e.getString(orgFieldName + "_id")));
                    context.setObjsMap(objsMap);
                }
            }
        }
    }

    /**
     * 获取历史采购单的过滤条件
     *
     * @param materialIds 物料ID
     * @param currencyId  币别
     * @param monthnum    获取几个月以内的
     * @return
     */
    default QFilter getHistoryPurlistFilter(Set<Long> materialIds, long currencyId, int monthnum) {
        // Each month is counted as 30 days, so monthnum 24 reaches back 720 days from server time.
        Date historyDate = SrcDateUtils.getDateByOffsetDay(TimeServiceHelper.now(), -monthnum * 30);
        QFilter qfilters = new QFilter("material", "in", materialIds);
        qfilters.and("loccurr", "=", currencyId);// 单行币别
        qfilters.and("billid.createtime", ">=", historyDate);// 单据创建日期
        qfilters.and("material", ">", 0L);// 物料不能为空
        // A row is dropped when its local price and local tax price are both zero or less; one
        // positive price is enough to keep it.
        qfilters.and(new QFilter("locprice", ">", BigDecimal.ZERO).or("loctaxprice", ">", BigDecimal.ZERO));// 本位币未税或含税单价不能为0
        return qfilters;
    }

    /**
     * 获取历史采购单的单据，排序好的
     *
     * @param qfilters  过滤条件
     * @param orderType lastprice 最新价 ，optimalprice 最低价
     * @param rankType  1 升序， 2 降序
     * @return
     */
    default Map<Long, DynamicObject> getHistoryPurlistRows(QFilter qfilters, String orderType, String rankType) {
        String selectFields = "material.id,category.id,locprice,loctaxprice";
        // Sorting by material first keeps each material's rows together, and the next keys decide
        // which row comes first within a material.
        String orderby = " material";
        // Any orderType other than optimalprice sorts newest first and ignores rankType. For
        // optimalprice, rankType 2 puts the highest price first and any other value puts the
        // lowest first, with loctaxprice breaking ties on locprice.
        if ("optimalprice".equals(orderType)) {// 最低价，本位币的。
            if ("2".equals(rankType)) {// 降序
                orderby += ", locprice desc, loctaxprice desc";
            } else {
                orderby += ", locprice, loctaxprice";
            }
        } else {
            orderby += ", billid.createtime desc";// 创建日期降序
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("src_contractentry", selectFields, qfilters.toArray(), orderby);
        // groupingBy keeps encounter order within each list, so get(0) is the first row of the
        // sorted query for that material; the map is keyed by material id.
        return rows.stream().collect(Collectors.groupingBy(e -> e.getLong("material.id"), Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));
    }

    /**
     * 设置最低价
     *
     * @param purlistMap       待更新的物料信息
     * @param purlistList      已更新的对象
     * @param optimalPurlistMap
     * @param price
     * @param taxprice
     */
    default void setOptimalPrice(Map<Long, List<DynamicObject>> purlistMap, List<DynamicObject> purlistList, Map<Long, DynamicObject> optimalPurlistMap, String price, String taxprice) {
        // Materials with no historical row are skipped, and their rows keep their current values.
        for (Map.Entry<Long, List<DynamicObject>> entry : purlistMap.entrySet()) {
            DynamicObject optimalPurlist = optimalPurlistMap.get(entry.getKey());// 物料
            if (null == optimalPurlist) {
                continue;
            }
            for (DynamicObject row : entry.getValue()) {
                row.set(price, optimalPurlist.getBigDecimal("locprice"));
                row.set(taxprice, optimalPurlist.getBigDecimal("loctaxprice"));
            }
            // Rows are appended on every call, so a row updated by two calls appears twice in the
            // list.
            purlistList.addAll(entry.getValue());// 更新的对象列表
        }
    }

    /**
     * 设置采购订单价格
     *
     * @param purlistMap    待更新的物料信息
     * @param purOrderMap
     * @param price
     * @param taxprice
     */
    default void setPurOrderPrice(Map<String, List<DynamicObject>> purlistMap, Map<String, DynamicObject> purOrderMap, String price, String taxprice) {
        for (Map.Entry<String, List<DynamicObject>> entry : purlistMap.entrySet()) {
            // Keys must be built as in getPurOrderRows, with material, unit and currency ids
            // joined by underscores; keys with no order are skipped.
            DynamicObject purOrderObj = purOrderMap.get(entry.getKey());// 物料_单位_币别
            if (null == purOrderObj) {
                continue;
            }
            for (DynamicObject row : entry.getValue()) {
                row.set(price, purOrderObj.getBigDecimal("materialentry.price"));
                row.set(taxprice, purOrderObj.getBigDecimal("materialentry.taxprice"));
            }
        }
    }

    /**
     * 获取采购订单的过滤条件
     *
     * @param materialIds
     * @param unitIds
     * @param currencyIds
     * @param monthnum
     * @return
     */
    default QFilter getPurOrderFilter(Set<Long> materialIds, Set<Long> unitIds, Set<Long> currencyIds, int monthnum) {
        // Keeps only audited or closed orders dated within monthnum times 30 days of now that have
        // a positive price or tax price. Each id set narrows the rows on its own, so combinations
        // absent from the input can still match.
        Date historyDate = SrcDateUtils.getDateByOffsetDay(TimeServiceHelper.now(), -monthnum * 30);
        QFilter qfilters = new QFilter("billstatus", "in", PdsCommonUtils
                .buildSet(new String[]{BillStatusEnum.AUDIT.getVal(), BillStatusEnum.CLOSED.getVal()}));
        qfilters.and("billdate", ">=", historyDate);
        qfilters.and("materialentry.material", "in", materialIds);
        qfilters.and("materialentry.unit", "in", unitIds);
        qfilters.and("curr", "in", currencyIds);
        qfilters.and(new QFilter("materialentry.price", ">", BigDecimal.ZERO)
                .or("materialentry.taxprice", ">", BigDecimal.ZERO));
        return qfilters;
    }

    /**
     * 获取采购单，按照时间降序排列
     *
     * @param qfilters
     * @return
     */
    default Map<String, DynamicObject> getPurOrderRows(QFilter qfilters) {
        String selectFields = "billdate,curr.id,materialentry.material.id,materialentry.unit.id,materialentry.price,materialentry.taxprice";

        // Within each material, unit and currency, the newest bill date comes first, then the
        // newest audit date, so the kept row is the latest order.
        String orderby = " materialentry.material, materialentry.unit,curr.id, billdate desc, auditdate desc";

        DynamicObjectCollection rows = QueryServiceHelper.query("pur_order", selectFields, qfilters.toArray(), orderby);
        // Key example: material 101, unit 7 and currency 1 give "101_7_1". Only the first sorted
        // row per key is kept.
        return rows.stream().collect(Collectors.groupingBy(e -> e.getString("materialentry.material.id") + '_' + e.getString("materialentry.unit.id") + '_' + e.getString("curr.id"), Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));
    }

    /**
     * 获取币别
     *
     * @param context
     * @return
     */
    default long getCurrencyId(ExtPluginContext context) {
        return PdsCommonUtils.object2Long(context.getParamMap().get("currency"));
    }

    /**
     * 获取物料字段名
     *
     * @param context
     * @return
     */
    default String getMaterialIdField(ExtPluginContext context) {
        return PdsCommonUtils.object2String(context.getParamMap().get("fieldnamematerial"), "material.id");
    }

    /**
     * 获取单位字段名
     *
     * @param context
     * @return
     */
    default String getUnitIdField(ExtPluginContext context) {
        return PdsCommonUtils.object2String(context.getParamMap().get("fieldnameunit"), "unit.id");
    }

    /**
     * 获取币别字段名
     *
     * @param context
     * @return
     */
    default String getCurrencyIdField(ExtPluginContext context) {
        return PdsCommonUtils.object2String(context.getParamMap().get("fieldnamecurrency"), "currency.id");
    }

    /**
     * 根据当前采购权限，获取权限范围内可见的采购组织ID
     *
     * @param context
     * @return
     */
    default List<Long> getAllOrgIds(ExtPluginContext context) {
        // 用户权限
        String orgLevel = PdsCommonUtils.object2String(context.getParamMap().get("orglevel"), "0");
        // 采购组织，当前分组的采购组织
        long orgId = PdsCommonUtils.object2Long(context.getParamMap().get("org"));
        // Returns null, not an empty list, when the scope is unrestricted or no org is set, so
        // callers must check for null before filtering.
        if ("0".equals(orgLevel) || orgId == 0L) {
            return null;
        } else {
            List<Long> orgIdList = new ArrayList<Long>(1);
            orgIdList.add(orgId);
            // Expands the single group org into the purchase org ids that the stored org level
            // covers.
            return OrgAndUserUtils.getAllLevelPurOrgIds(orgIdList, orgLevel);
        }
    }

}
