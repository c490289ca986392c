/*
 * Turns the per-supplier ratio amounts held in the context into decision-summary entries
 * (src_decisionsumsup) and matching signing rows (src_decisionsumsign). For each key of the ratio
 * value map, it decodes the supplier, project, package and category ids and converts the amounts
 * to local currency. It then reads the group totals for that project, package and category, and
 * fills in order ratios, differences against the max amounts, and contact details. The entries are
 * then sorted by package and ratio and numbered in fseq, and both lists are stored back into the
 * context.
 */
package kd.scm.src.common.calc.ratio;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.suplinkman.PdsLinkManFacade;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SrcCurrencyUtil;
import kd.scm.src.common.calc.SrcCalcContext;
import kd.scm.src.common.calc.SrcCalcHelper;
import kd.scm.src.common.enums.SrcDecisionEnum;

/**
 * @Description 定率计算核心
 */
public class SrcRatioCalculate implements ISrcRatioProcess {


    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcCalcContext context) {

        // With no ratio values, nothing is built and the context's winner and sign arrays are left
        // as they were.
        if (context.getRatioValueMap() == null) {
            return;
        }
        String locCurrencyId = String.valueOf(context.getLocCurrencyId());
        List<DynamicObject> winSupplierObjs = new ArrayList<DynamicObject>(16);
        List<DynamicObject> signSupplierObjs = new ArrayList<DynamicObject>(16);
        // Contacts are loaded once, before the loop, and looked up by supplier id for each entry.
        Map<Long, Map<String, String>> linkersMap = this.getLinkersMap(context);
        // The same map is passed to every currency conversion in the loop.
        Map<String, Integer> precisionMap = new HashMap<>(2);
        for (String key : context.getRatioValueMap().keySet()) {
            Map<String, Object> idMap = SrcCalcHelper.getRatioObjectIdFromKey(key);
            long supplierId = PdsCommonUtils.object2Long(idMap.get("supplierid"));
            long projectId = PdsCommonUtils.object2Long(idMap.get("projectid"));
            long packageId = PdsCommonUtils.object2Long(idMap.get("packageid"));
            long cagetoryId = PdsCommonUtils.object2Long(idMap.get("categoryid"));

            Map<String, BigDecimal> keyMap = (Map<String, BigDecimal>) context.getRatioValueMap().get(key);
            BigDecimal locAmount =
                    SrcCurrencyUtil.convertAmountMoneyByCurr(keyMap.get("locamount"), locCurrencyId,precisionMap);
            BigDecimal locTaxAmount =
                    SrcCurrencyUtil.convertAmountMoneyByCurr(keyMap.get("loctaxamount"), locCurrencyId,precisionMap);
            BigDecimal locAmount2 =
                    SrcCurrencyUtil.convertAmountMoneyByCurr(keyMap.get("locamount2"), locCurrencyId,precisionMap);
            BigDecimal locTaxAmount2 =
                    SrcCurrencyUtil.convertAmountMoneyByCurr(keyMap.get("loctaxamount2"), locCurrencyId,precisionMap);
            BigDecimal maxAmount =
                    SrcCurrencyUtil.convertAmountMoneyByCurr(keyMap.get("maxamount"), locCurrencyId,precisionMap);
            BigDecimal maxTaxAmount =
                    SrcCurrencyUtil.convertAmountMoneyByCurr(keyMap.get("maxtaxamount"), locCurrencyId,precisionMap);

            // Every ratio key needs a group entry under this project|package|category key, since
            // gKeyMap is read without a null check.
            String gKey = idMap.get("projectid") + "|" + idMap.get("packageid") + "|"
                    + idMap.get("categoryid");
            Map<String, BigDecimal> gKeyMap = (Map<String, BigDecimal>) context.getRatioGValueMap().get(gKey);
            BigDecimal gAmount = gKeyMap.get("amount");
            BigDecimal gTaxAmount = gKeyMap.get("taxamount");
            BigDecimal glocAmount =
                    SrcCurrencyUtil.convertAmountMoneyByCurr(gKeyMap.get("locamount"), locCurrencyId,precisionMap);
            BigDecimal glocTaxAmount =
                    SrcCurrencyUtil.convertAmountMoneyByCurr(gKeyMap.get("loctaxamount"), locCurrencyId,precisionMap);
            if (gAmount.compareTo(BigDecimal.ZERO) <= 0) {
                gAmount = BigDecimal.ONE;
            }
            if (gTaxAmount.compareTo(BigDecimal.ZERO) <= 0) {
                gTaxAmount = BigDecimal.ONE;
            }
            // 不生成0百分比的
            if (!context.isAllSupplier()
                    && keyMap.get("result").compareTo(BigDecimal.ZERO) == 0) {
                // Unless all suppliers are requested, a supplier whose result is zero gets neither
                // an entry nor a sign row.
                continue;
            }
            DynamicObject entryObj =
                    createEntryObj(context, supplierId, projectId, packageId, cagetoryId);
            // 0百分比的排名放到最后,否则排名结果会不对
            if (keyMap.get("result").compareTo(BigDecimal.ZERO) == 0) {
                // Set after createEntryObj so that it overrides the "1" or "3" that method
                // assigns.
                entryObj.set("result", "2");
            }

            // The sign row links to the entry's primary key, so the entry must already have one
            // (loaded, or assigned in createEntryObj).
            DynamicObject subentryObj = createSubEntryObj(context, entryObj, supplierId);

            entryObj.set("bidcount", keyMap.get("result"));
            entryObj.set("amount", locAmount);
            entryObj.set("taxamount", locTaxAmount);

            // Ratios are based on the first local amount pair; the entry's locamount fields then
            // receive the second pair.
            calcOrderRatio(context, entryObj, subentryObj, glocAmount, glocTaxAmount, locAmount,
                    locTaxAmount);

            // These locamount2 and loctaxamount2 values are the ones the ranking tiebreak
            // compares.
            entryObj.set("locamount", locAmount2);
            entryObj.set("loctaxamount", locTaxAmount2);

            entryObj.set("maxamount", maxAmount);
            entryObj.set("maxtaxamount", maxTaxAmount);

            // amountrate is a percentage: locAmount 110 against maxAmount 100 gives (10 * 100) /
            // 100 = 10.0000, at scale 4 rounded half-down. A non-positive max sets both fields to
            // zero instead of dividing.
            if (maxAmount.compareTo(BigDecimal.ZERO) > 0) {
                entryObj.set("amountdiff", locAmount.subtract(maxAmount));
                entryObj.set("amountrate", (locAmount.subtract(maxAmount).multiply(BigDecimal.TEN)
                        .multiply(BigDecimal.TEN)).divide(maxAmount, 4,
                                RoundingMode.HALF_DOWN));
            } else {
                entryObj.set("amountdiff", BigDecimal.ZERO);
                entryObj.set("amountrate", BigDecimal.ZERO);
            }

            // Same percentage rule as above, applied to the tax-inclusive amounts.
            if (maxTaxAmount.compareTo(BigDecimal.ZERO) > 0) {
                entryObj.set("taxamountdiff", locTaxAmount.subtract(maxTaxAmount));
                entryObj.set("taxamountrate",
                        (locTaxAmount.subtract(maxTaxAmount).multiply(BigDecimal.TEN)
                                .multiply(BigDecimal.TEN)).divide(maxTaxAmount, 4,
                                        RoundingMode.HALF_DOWN));
            } else {
                entryObj.set("taxamountdiff", BigDecimal.ZERO);
                entryObj.set("taxamountrate", BigDecimal.ZERO);
            }

            // A supplier with no contact record keeps whatever linkman, phone and email the loaded
            // or new entry already held.
            Map<String, String> linkerMap = linkersMap.get(supplierId);
            if (null != linkerMap) {
                entryObj.set("linkman", linkerMap.get("linkman"));
                entryObj.set("phone", linkerMap.get("phone"));
                entryObj.set("email", linkerMap.get("email"));
            }
            winSupplierObjs.add(entryObj);
            signSupplierObjs.add(subentryObj);
        }

        /**
         * 比例相同时，依次按本币金额、本币含税金额、供应商ID排序
         */
        String rankCalcType =
                context.getSchemeObj() == null ? "1" : context.getSchemeObj().getString("ranktype");

        // ranktype defaults to "1" when there is no scheme. The sort works in place on
        // winSupplierObjs, so the list stored into the context below is in ranked order.
        List<DynamicObject> sList = rankByPak_Ratio_sup(winSupplierObjs, rankCalcType);
        int indexSeq = 1;
        // fseq runs on across package boundaries instead of restarting at 1 for each package.
        for (DynamicObject winSupplierObj : sList) {
            winSupplierObj.set("fseq", indexSeq++);/* 排名 */
        }

        // Empty lists leave the context's arrays unchanged.
        if (winSupplierObjs != null && winSupplierObjs.size() > 0) {
            context.setWinSupplierObjs(winSupplierObjs
                    .toArray(new DynamicObject[winSupplierObjs.size()]));
        }
        if (signSupplierObjs != null && signSupplierObjs.size() > 0) {
            context.setSignSupplierObjs(signSupplierObjs
                    .toArray(new DynamicObject[signSupplierObjs.size()]));
        }
    }

    /**
     * Sorts the given list in place and returns that same list. Packages come in ascending id
     * order. Within a package, orderratio and then orderratio1 are ranked high to low. Ties then
     * go to locamount and loctaxamount, low to high, or high to low when rankCalcType is "2". The
     * last tiebreak is supplier id, ascending. For example, two entries with ratio 50 and
     * locamount 80 and 90 rank 80 first under type "1" and 90 first under type "2".
     */
    private List<DynamicObject> rankByPak_Ratio_sup(final List<DynamicObject> unSortedobjs,
            final String rankCalcType) {
        List<DynamicObject> sortedobjs;
        sortedobjs = unSortedobjs;

        // 按标包分组，组内按比例从高到低排序
        Collections.sort(sortedobjs, new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject e1, DynamicObject e2) {
                long pkgId1 = e1.getLong("package.id");
                long pkgId2 = e2.getLong("package.id");

                if (pkgId1 == pkgId2) {
                    BigDecimal ratio_e1 = e1.getBigDecimal("orderratio");
                    BigDecimal ratio_e2 = e2.getBigDecimal("orderratio");
                    if (ratio_e1.compareTo(ratio_e2) == 0) {
                        BigDecimal taxRatio_e1 = e1.getBigDecimal("orderratio1");
                        BigDecimal taxRatio_e2 = e2.getBigDecimal("orderratio1");
                        if (taxRatio_e1.compareTo(taxRatio_e2) == 0) {
                            BigDecimal locAmount_e1 = e1.getBigDecimal("locamount");
                            BigDecimal locAmount_e2 = e2.getBigDecimal("locamount");
                            if (locAmount_e1.compareTo(locAmount_e2) == 0) {
                                BigDecimal locTaxAmount_e1 = e1.getBigDecimal("loctaxamount");
                                BigDecimal locTaxAmount_e2 = e2.getBigDecimal("loctaxamount");
                                if (locTaxAmount_e1.compareTo(locTaxAmount_e2) == 0) {
                                    long supId1 = e1.getLong("supplier.id");
                                    long supId2 = e2.getLong("supplier.id");
                                    return Long.compare(supId1, supId2);
                                } else {
                                    if ("2".equals(rankCalcType)) {
                                        return locTaxAmount_e2.compareTo(locTaxAmount_e1);
                                    } else {
                                        return locTaxAmount_e1.compareTo(locTaxAmount_e2);
                                    }
                                }
                            } else {
                                if ("2".equals(rankCalcType)) {
                                    return locAmount_e2.compareTo(locAmount_e1);
                                } else {
                                    return locAmount_e1.compareTo(locAmount_e2);
                                }
                            }
                        } else {
                            return taxRatio_e2.compareTo(taxRatio_e1);
                        }
                    } else {
                        return ratio_e2.compareTo(ratio_e1);
                    }
                } else {
                    return Long.compare(pkgId1, pkgId2);
                }
            }
        });
        return sortedobjs;
    }

    /**
     * Reuses the summary row that matches the comparison bill, supplier, package and category;
     * project is not part of that filter. If there is no such row, it creates one and fills in its
     * ids. Either way, result becomes "3" for src_predecision and "1" otherwise, and project and
     * parentid are set from the project object, which must not be null.
     */
    protected DynamicObject createEntryObj(SrcCalcContext context, long supplierId, long projectId,
            long packageId, long cagetoryId) {
        DynamicObject entryObj = null;
        QFilter qfilter = new QFilter("billid", "=", context.getCompBillId());
        qfilter.and("supplier_id", "=", supplierId);
        qfilter.and("package_id", "=", packageId);
        qfilter.and("category_id", "=", cagetoryId);
        DynamicObject obj = QueryServiceHelper.queryOne("src_decisionsumsup", "id", qfilter.toArray());
        if (null != obj) {
            entryObj = BusinessDataServiceHelper.loadSingle(obj.get("id"), "src_decisionsumsup");
        } else {
            entryObj = BusinessDataServiceHelper.newDynamicObject("src_decisionsumsup");
            // The primary key is assigned now so that createSubEntryObj can store it as the sign
            // row's billid before anything is saved.
            ORM.create().setPrimaryKey(entryObj);
            entryObj.set("billid", context.getCompBillId());

            entryObj.set("supplier_id", supplierId);
            entryObj.set("bdsupplier_id", supplierId);
            // Supplier types are keyed by the supplier id as a string, so the map must use that
            // form.
            entryObj.set("suppliertype", context.getSupTypeMap().get(String.valueOf(supplierId)));
            entryObj.set("package_id", packageId);
            entryObj.set("project_id", projectId);
            entryObj.set("category_id", cagetoryId);
            entryObj.set("contracttype", SrcDecisionEnum.TWO_SIDES.getCode());
        }
        if ("src_predecision".equals(context.getEntityName())) {
            entryObj.set("result", "3");
        } else {
            entryObj.set("result", "1");
        }
        entryObj.set("project", context.getProjectObj().getPkValue());
        entryObj.set("parentid", context.getProjectObj().getPkValue());// 联查到预定标结果使用

        return entryObj;
    }

    /**
     * Always builds a new sign row, with sequence 1, signrate 100 and the supplier type from the
     * same string-keyed map as the entry.
     */
    protected DynamicObject createSubEntryObj(SrcCalcContext context, DynamicObject entryObj,
            long supplierId) {
        DynamicObject subentryObj = BusinessDataServiceHelper.newDynamicObject("src_decisionsumsign");
        subentryObj.set("billid", entryObj.getPkValue());
        subentryObj.set("fseq", 1);
        subentryObj.set("supplier_id", supplierId);
        subentryObj.set("suppliertype", context.getSupTypeMap().get(String.valueOf(supplierId)));
        subentryObj.set("signrate", 100);

        return subentryObj;
    }

    /**
     * orderratio is the entry's share of the group total as a percentage, at scale 4, with
     * rounding mode 4 (half-up): 30 of 120 gives 3000 / 120 = 25.0000. A zero group total stores 0
     * instead of dividing. The sign row receives the same local amounts.
     */
    protected void calcOrderRatio(SrcCalcContext context, DynamicObject entryObj,
            DynamicObject subentryObj, BigDecimal glocAmount, BigDecimal glocTaxAmount,
            BigDecimal locAmount, BigDecimal locTaxAmount) {
        if (glocAmount.compareTo(BigDecimal.ZERO) == 0) {
            entryObj.set("orderratio", 0);
        } else {
            entryObj.set("orderratio", (locAmount.multiply(BigDecimal.TEN).multiply(BigDecimal.TEN))
                    .divide(glocAmount, 4, 4));
        }
        if (glocTaxAmount.compareTo(BigDecimal.ZERO) == 0) {
            entryObj.set("orderratio1", 0);
        } else {
            entryObj.set("orderratio1",
                    (locTaxAmount.multiply(BigDecimal.TEN).multiply(BigDecimal.TEN))
                            .divide(glocTaxAmount, 4, 4));
        }
        subentryObj.set("amount", locAmount);
        subentryObj.set("taxamount", locTaxAmount);
    }

    /**
     * Reads contacts from the bid-opening supplier rows of the context's bill. When a supplier has
     * several rows, for example one per package, the first row in query order wins.
     */
    public Map<Long, Map<String, String>> getLinkersMap(SrcCalcContext context) {
        // 联系人，取开标供应商
        Map<Long, Map<String, String>> linkersMap = new HashMap<Long, Map<String, String>>(16);
        QFilter qfilter = new QFilter("billid", "=", context.getBillId());
        DynamicObjectCollection rows = QueryServiceHelper.query("src_bidopensupplier",
                "suppliertype,supplier.id,linkman,phone,email", qfilter.toArray());
        // 一个供应商会对应多个投标标包，联系人需要取一个
        Map<Long, DynamicObject> supMap = rows.stream().collect(Collectors.groupingBy(e -> e.getLong("supplier.id"),
                Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));
        for (Map.Entry<Long, DynamicObject> entry : supMap.entrySet()) {
            DynamicObject supplierObj = entry.getValue();
            Map<String, String> linkerMap = new HashMap<String, String>(4);
            linkerMap.put("linkman", supplierObj.getString("linkman"));
            linkerMap.put("phone", supplierObj.getString("phone"));
            linkerMap.put("email", supplierObj.getString("email"));
            linkersMap.put(supplierObj.getLong("supplier.id"), linkerMap);
        }
        // 兼容没有开标也可以出结果
        if (linkersMap.size() == 0) {
            // 取物料
            qfilter = new QFilter("project", "=", context.getBillId());
            // This fallback runs only when no bid-opening rows exist. It takes suppliers from the
            // purchase list of this project, skipping rows without a supplier, and fetches their
            // contacts through PdsLinkManFacade.
            qfilter.and("supplier", ">", 0L);
            rows = QueryServiceHelper.query("src_purlistf7", "suppliertype,supplier.id",
                    qfilter.toArray());
            Set<Long> supplierIds = rows.stream().map(e -> e.getLong("supplier.id"))
                    .collect(Collectors.toSet());
            linkersMap = PdsLinkManFacade.getSupplierLinkMans(supplierIds);
        }
        return linkersMap;
    }
}
