/*
 * Fills in a contract built from a sourcing project. It stamps the contract's creator and creation
 * time, then builds one src_contractentry for each open, result-qualified src_purlistf7 row of the
 * project that has no contract entry yet, together with that row's tiered price rows. process runs
 * initContractCreator before createContractEntry. createContractEntry calls setEntryValue,
 * recalculatePrice and createTieredEntry for each row, then saves the entries and the tiered rows
 * in two batches at the end. The bill's primary key is used both to load src_contract and as the
 * project id.
 */
package kd.scm.src.common.contract;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsParameterUtils;

public class SrcDecisionContractHandlerAudit implements ISrcDecisonToContractHandler {
    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        // 初始化合同创建人、创建时间
        initContractCreator(context);
        createContractEntry(context);
    }

    /**
     * 初始化合同创建人、创建时间
     * @param context 扩展插件上下文
     */
    private void initContractCreator(ExtPluginContext context) {
        // 查找合同
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(context.getBillObj().getPkValue(), "src_contract");
        contract.set("creator", RequestContext.get().getCurrUserId());
        contract.set("createtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{contract});
    }

    /**
     * 生成合同条目
     *
     * @param context 扩展插件上下文
     */
    protected void createContractEntry(ExtPluginContext context) {
        Set<String> resultValueSet = PdsParameterUtils.getResultValueSet();
        long projectId = SrmCommonUtil.getPkValue(context.getBillObj());
        QFilter qFilters = new QFilter("project.id", "=", projectId)
                .and("entrystatus", "=", ProjectStatusEnums.OPENED.getValue())
                .and("result", "in", resultValueSet);
        // When the context names purchase list ids, only those rows are taken; a null or empty
        // list means every qualifying row of the project.
        if (null != context.getPurlistIds() && context.getPurlistIds().size() > 0) {
            qFilters.and("purlist", "in", context.getPurlistIds());
        }
        // 过滤掉已经生成合同的关联采购申请单
        qFilters.and("purlist", "not in", getContractPurlistIds(projectId));
        String selectFields = DynamicObjectUtil.getSelectfields("src_purlistf7", true);
        DynamicObject[] purlistObjs = BusinessDataServiceHelper.load("src_purlistf7", selectFields, qFilters.toArray());
        // With no rows left, the method returns before any save, so the creator stamp is the only
        // change made.
        if (null == purlistObjs || purlistObjs.length == 0) {
            return;
        }
        List<DynamicObject> contractObjList = new ArrayList<>(purlistObjs.length);
        // Four tiered rows per entry is only an initial capacity; the list grows past it.
        List<DynamicObject> tieredObjList = new ArrayList<>(purlistObjs.length * 4);
        String tieredFields = DynamicObjectUtil.getSelectfields("src_purlist_tiered", true);
        // Property names are read once from a blank entry and reused for every row, so the copy
        // loop follows the entry's own schema.
        List<String> propertys = DynamicObjectUtil.getDynamicAllProperties(BusinessDataServiceHelper.newDynamicObject("src_contractentry"));
        for (DynamicObject purlistObj : purlistObjs) {
            DynamicObject contractObj = BusinessDataServiceHelper.newDynamicObject("src_contractentry");
            // The entry takes the purchase list row's key as its own; the tiered rows copied later
            // point at this key through entryid.
            contractObj.set("id", purlistObj.getPkValue());
            // 设置字段值
            setEntryValue(purlistObj, contractObj, propertys);
            // 重算价格
            recalculatePrice(contractObj);
            // 设置阶梯报价单分录
            createTieredEntry(purlistObj, contractObj, tieredObjList, tieredFields);
            // 其他字段设置
            contractObj.set("billid", projectId);
            // 加到集合中，循环结束后再保存
            contractObjList.add(contractObj);
        }
        // 保存数据
        PdsCommonUtils.saveDynamicObjects(contractObjList);
        // Tiered rows are saved after the entries they point to.
        PdsCommonUtils.saveDynamicObjects(tieredObjList);
    }

    /**
     * 生成合同条目阶梯报价单
     *
     * @param purlistObj    采购申请单
     * @param contractObj   合同条目
     * @param tieredObjList 阶梯报价单集合
     * @param tieredFields  阶梯报价单查询字段
     */
    protected void createTieredEntry(DynamicObject purlistObj, DynamicObject contractObj, List<DynamicObject> tieredObjList, String tieredFields) {
        QFilter qfilter = new QFilter("entryid", "=", purlistObj.getPkValue());
        // Rows are read ordered by purlistseq so the copies keep the source order; when there are
        // no rows, the list is left unchanged.
        DynamicObjectCollection rows = QueryServiceHelper.query("src_purlist_tiered", tieredFields, qfilter.toArray(), "purlistseq");
        if (null == rows || rows.size() == 0) {
            return;
        }
        for (DynamicObject row : rows) {
            DynamicObject tieredObj = BusinessDataServiceHelper.newDynamicObject("src_contract_tiered");
            tieredObj.set("tieredqtyfrom", row.get("tieredqtyfrom"));
            tieredObj.set("tieredqtyto", row.get("tieredqtyto"));
            tieredObj.set("tieredprice", row.get("tieredprice"));
            tieredObj.set("tieredtaxprice", row.get("tieredtaxprice"));
            tieredObj.set("tieredqty", row.get("tieredqty"));
            tieredObj.set("tieredamount", row.get("tieredamount"));
            tieredObj.set("tieredtaxamount", row.get("tieredtaxamount"));
            tieredObj.set("tierednote", row.get("tierednote"));
            tieredObj.set("tieredunit", row.get("tieredunit"));
            tieredObj.set("tieredcurr", row.get("tieredcurr"));
            tieredObj.set("tieredproject", row.get("tieredproject"));
            // Links each copy to the new entry, which carries the same key value as the source
            // row.
            tieredObj.set("entryid", contractObj.getPkValue());
            tieredObj.set("purlistseq",row.get("purlistseq"));
            tieredObjList.add(tieredObj);
        }
    }

    /**
     * 基于采购申请单生成合同分录
     *
     * @param sourceObj  采购申请单动态对象
     * @param targetObj  合同条目动态对象
     * @param propertys  分录所有属性
     */
    protected void setEntryValue(DynamicObject sourceObj, DynamicObject targetObj, List<String> propertys) {
        for (String property : propertys) {
            if ("entryid".equals(property)) {
                continue;
            }
            // Source field names come from dropping every "entry_" in the property name, e.g.
            // "entry_price" reads "price". The two attachment properties keep their names, since
            // stripping would turn "purlistentry_fj" into "purlistfj".
            String fieldName = ("purlistentry_fj".equals(property) || "purlistentry_supfj".equals(property))
                    ? property
                    : property.replace("entry_", "");
            try {
                // The two supplier reference fields are skipped here and filled only from the
                // supplier branch below.
                if ("suppliernumber".equals(fieldName) || "bdsupplier".equals(fieldName)) {
                    continue;
                }
                Object obj = sourceObj.get(fieldName);
                // Reference values are stored by primary key; the supplier reference also fills
                // suppliernumber and bdsupplier with that key.
                if (obj instanceof DynamicObject) {
                    if (Objects.equals(property, "supplier")) {
                        targetObj.set("suppliernumber", ((DynamicObject) obj).getPkValue());
                        targetObj.set("bdsupplier", ((DynamicObject) obj).getPkValue());
                    }
                    targetObj.set(property, ((DynamicObject) obj).getPkValue());
                } else if (obj instanceof DynamicObjectCollection) {
                    // Collections go through PdsCommonUtils.cloneCols instead of being assigned
                    // directly.
                    targetObj.set(property, PdsCommonUtils.cloneCols((DynamicObjectCollection) obj));
                } else {
                    // suppliername is taken from the source supplier's name, not from the field of
                    // the same name, and only while the target's value is empty.
                    if (Objects.equals(property, "suppliername")) {
                        if (StringUtils.isEmpty(targetObj.getString("suppliername"))) {
                            targetObj.set(property, sourceObj.getString("supplier.name"));
                        }
                    } else {
                        targetObj.set(property, obj);
                    }
                }
            } catch (Exception ignored) {

            }
        }
        String number = sourceObj.getString("material.number");
        // The number keeps at most its first 30 characters, e.g. a 35-character material number
        // keeps characters 1 to 30; null passes through.
        targetObj.set("number", null != number && number.length() > 30 ? number.substring(0, 30) : number);
        targetObj.set("name", sourceObj.getString("materialnane"));
    }

    /**
     * 重算合同条目上的价格信息
     *
     * @param contractObj 合同条目
     */
    protected void recalculatePrice(DynamicObject contractObj) {
        BigDecimal price_uom = contractObj.getBigDecimal("price_uom");
        // A price unit of zero or less, or exactly one, leaves the prices as copied. Otherwise
        // each of the four unit prices is divided by it, e.g. price 100 with price_uom 4 becomes
        // 25.0000000000.
        if (price_uom.compareTo(BigDecimal.ZERO) <= 0 || price_uom.compareTo(BigDecimal.ONE) == 0) {
            return;
        }
        // Ten decimal places with half-up rounding, e.g. 10 divided by 3 gives 3.3333333333.
        int priceprecision = 10;
        contractObj.set("price", contractObj.getBigDecimal("price").divide(price_uom, priceprecision, RoundingMode.HALF_UP));
        contractObj.set("taxprice", contractObj.getBigDecimal("taxprice").divide(price_uom, priceprecision, RoundingMode.HALF_UP));
        contractObj.set("locprice", contractObj.getBigDecimal("locprice").divide(price_uom, priceprecision, RoundingMode.HALF_UP));
        contractObj.set("loctaxprice", contractObj.getBigDecimal("loctaxprice").divide(price_uom, priceprecision, RoundingMode.HALF_UP));
    }

    /**
     * 获取项目下已生成合同的所有关联采购申请
     *
     * @param projectId 项目ID
     * @return 已生成合同的采购申请ID集合
     */
    protected Set<Long> getContractPurlistIds(long projectId) {
        QFilter qfilters = new QFilter("billid", "=", projectId);
        // Reads purlist.id from every contract entry whose billid is this project, the same billid
        // createContractEntry sets, so a rerun skips rows already turned into entries.
        DynamicObjectCollection rows = QueryServiceHelper.query("src_contractentry", "purlist.id", qfilters.toArray());
        return rows.stream().map(e -> e.getLong("purlist.id")).collect(Collectors.toSet());
    }

}
