/*
 * Groups each project's suppliers with the ids they bid on, taken from the invite table
 * (src_supplierinvite) or from a given supplier list. Each group is keyed by project id and
 * supplier id. One tender bill is then created and saved for every key that has none yet. When
 * only tenders are made, each new tender also gets copies of the project's purchase-list
 * components, cut down to that supplier's packages or items.
 */
package kd.scm.src.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.enums.ProcessStatusEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SrcDateUtils;
import kd.scm.pds.common.util.SupplierUtil;
import kd.scm.pds.common.util.TemplateUtil;

/**
 * 投标工具类：按寻源单、供应商生成投标单，已生成的跳过
 */
public class SrcTenderUtil {

    /**
     * 寻源单生成投标单
     * @param objs 寻源单
     * @param isOnlyTender 只生成投标单（不生成报价单）时，采购清单随投标单下发
     * @param bidChangeObjs 变更单，为空时按寻源单邀请的供应商
     */
    public static void createTenderBill(DynamicObject[] objs, boolean isOnlyTender, DynamicObject[] bidChangeObjs) {
        // The two maps never share a key. The first holds only projects whose managetype is not
        // "3" and the second only those whose managetype is "3", so putAll adds without
        // overwriting.
        Map<String, List<String>> supKey_idMap = getSupGroupSet(objs, bidChangeObjs);
        supKey_idMap.putAll(getSupMatGroupSet(objs, bidChangeObjs));
        createTenderBill(objs, supKey_idMap, isOnlyTender, bidChangeObjs);
    }

    /**
     * 按供应商集合生成投标单
     * @param objs 寻源单
     * @param supColList 供应商集合
     * @param isOnlyTender 只生成投标单（不生成报价单）时，采购清单随投标单下发
     */
    public static void createTenderBill(DynamicObject[] objs, List<DynamicObject> supColList, boolean isOnlyTender) {
        // No change bills are passed, so the tender remark stays unset.
        createTenderBill(objs, getSupGroupSetByData(objs, supColList), isOnlyTender, null);
    }

    /**
     * 按供应商集合分组：寻源单ID_供应商ID -> 标段ID
     */
    public static Map<String, List<String>> getSupGroupSetByData(DynamicObject[] objs, List<DynamicObject> supColList) {
        Map<String, List<String>> supKey_idMap = new LinkedHashMap<>(8);
        for (DynamicObject obj : objs) {
            for (DynamicObject supCol : supColList) {
                // Every supplier row is paired with every project in objs. For example, project
                // 100 with rows (supplier 7, package 11) and (supplier 7, package 12) gives
                // "100_7" -> ["11", "12"].
                String supKey = obj.getPkValue() + "_" + PdsCommonUtils.object2Long(supCol.get("supplier"));
                supKey_idMap.computeIfAbsent(supKey, key -> new ArrayList<>())
                        .add(String.valueOf(PdsCommonUtils.object2Long(supCol.get("package"))));
            }
        }
        return supKey_idMap;
    }

    /**
     * 按标段管理的寻源单邀请的供应商：寻源单ID_供应商ID -> 标段ID
     */
    public static Map<String, List<String>> getSupGroupSet(DynamicObject[] objs, DynamicObject[] bidChangeObjs) {
        return getInviteSupGroupSet(objs, bidChangeObjs, false);
    }

    /**
     * 按标的管理（管理方式3）的寻源单邀请的供应商：寻源单ID_供应商ID -> 采购清单ID
     */
    public static Map<String, List<String>> getSupMatGroupSet(DynamicObject[] objs, DynamicObject[] bidChangeObjs) {
        return getInviteSupGroupSet(objs, bidChangeObjs, true);
    }

    private static Map<String, List<String>> getInviteSupGroupSet(DynamicObject[] objs, DynamicObject[] bidChangeObjs,
            boolean isByItem) {
        Map<Long, String> projectId_manageTypeMap = new HashMap<>(objs.length);
        for (DynamicObject obj : objs) {
            projectId_manageTypeMap.put(PdsCommonUtils.object2Long(obj.getPkValue()), obj.getString("managetype"));
        }
        // 邀请供应商所在单据：变更单，或寻源单本身
        Map<Long, Long> billId_projectIdMap = new HashMap<>(objs.length);
        // When any change bills are given, invites come from those bills, mapped back to each
        // bill's project; otherwise they come from the projects themselves.
        if (null != bidChangeObjs && bidChangeObjs.length > 0) {
            for (DynamicObject bidChangeObj : bidChangeObjs) {
                billId_projectIdMap.put(PdsCommonUtils.object2Long(bidChangeObj.getPkValue()),
                        bidChangeObj.getLong("project.id"));
            }
        } else {
            for (Long projectId : projectId_manageTypeMap.keySet()) {
                billId_projectIdMap.put(projectId, projectId);
            }
        }
        QFilter filter = new QFilter("billid", "in", billId_projectIdMap.keySet());
        filter.and("isinvite", "=", "1");
        Map<String, List<String>> supKey_idMap = new LinkedHashMap<>(8);
        for (DynamicObject row : QueryServiceHelper.query("src_supplierinvite", "billid,supplier,package,purlist",
                filter.toArray())) {
            // Every returned row's billid is a key of this map, because the filter asked only for
            // those ids.
            long projectId = billId_projectIdMap.get(row.getLong("billid"));
            // Keeps a row only when its project's managetype agrees with the mode. A project that
            // is not among objs has no managetype, so it counts as not by item.
            if (isByItem != "3".equals(projectId_manageTypeMap.get(projectId))) {
                continue;
            }
            supKey_idMap.computeIfAbsent(projectId + "_" + row.getLong("supplier"), key -> new ArrayList<>())
                    .add(String.valueOf(row.getLong(isByItem ? "purlist" : "package")));
        }
        return supKey_idMap;
    }

    private static void createTenderBill(DynamicObject[] objs, Map<String, List<String>> supKey_idMap,
            boolean isOnlyTender, DynamicObject[] bidChangeObjs) {
        Map<String, DynamicObject> billID_objMap = new HashMap<>(objs.length);
        List<Long> idList = new ArrayList<>(objs.length);
        for (DynamicObject obj : objs) {
            billID_objMap.put(String.valueOf(obj.getPkValue()), obj);
            idList.add(PdsCommonUtils.object2Long(obj.getPkValue()));
        }
        // Empty objs returns before the exists query runs.
        if (idList.size() == 0) {
            return;
        }
        // 已创建的投标单：寻源单ID_供应商ID
        Map<String, String> existsTenderData = SrcQuoteUtil.getExistsQuoteData(idList, "tnd_tenderbill");
        for (Map.Entry<String, List<String>> supGroup : supKey_idMap.entrySet()) {
            // keys[0] is the project id in the same String.valueOf form as the keys of
            // billID_objMap, and keys[1] is the supplier id.
            String[] keys = supGroup.getKey().split("_");
            DynamicObject billObj = billID_objMap.get(keys[0]);
            // An existing tender for the pair, or a project missing from objs, skips the key, so
            // running again makes no duplicates for pairs already made.
            if (null != existsTenderData.get(supGroup.getKey()) || null == billObj) {
                continue;
            }
            DynamicObject tenderBill = createTenderBillHead(billObj, Long.parseLong(keys[1]), bidChangeObjs);
            if (isOnlyTender) {
                // Runs after the head is saved, so the head exists even if this copy fails.
                createPurlistCompData(billObj, tenderBill, supGroup.getValue());
            }
        }
    }

    private static DynamicObject createTenderBillHead(DynamicObject billObj, long supplierId,
            DynamicObject[] bidChangeObjs) {
        DynamicObject tenderBill = BusinessDataServiceHelper.newDynamicObject("tnd_tenderbill");
        // The key is set first so the new id can serve as the parent of the component copies.
        ORMUtil.setPrimaryKey(tenderBill);
        tenderBill.set("billno", CodeRuleServiceHelper.getNumber("tnd_tenderbill", tenderBill, null));
        tenderBill.set("project", billObj.getPkValue());
        tenderBill.set("org", billObj.getLong("org.id"));
        tenderBill.set("supplier", supplierId);
        tenderBill.set("suppliertype", SupplierUtil.getSupType(billObj));
        tenderBill.set("creator", RequestContext.get().getCurrUserId());
        tenderBill.set("createtime", TimeServiceHelper.now());
        // A project without stopbiddate gets SrcDateUtils.getMaxDate() as the deadline.
        tenderBill.set("deadline", null == billObj.getDate("stopbiddate") ? SrcDateUtils.getMaxDate()
                : billObj.getDate("stopbiddate"));
        tenderBill.set("billstatus", BillStatusEnum.SAVE.getVal());
        tenderBill.set("bizstatus", ProcessStatusEnums.PROCESSING.getValue());
        if (null != bidChangeObjs && bidChangeObjs.length > 0) {
            // Only the first change bill's remark is copied.
            tenderBill.set("remark", bidChangeObjs[0].getString("remark"));
        }
        TemplateUtil.createTplEntryData(billObj, tenderBill);
        SaveServiceHelper.save(new DynamicObject[] {tenderBill});
        return tenderBill;
    }

    /**
     * 采购清单组件随投标单下发：只复制供应商所投标段（按标的管理时为所投标的）的行
     */
    private static void createPurlistCompData(DynamicObject billObj, DynamicObject tenderBill, List<String> idList) {
        // Managetype "3" filters rows by purlist.id and every other value by package.id, matching
        // the id the invite grouping put in idList.
        boolean isByItem = "3".equals(billObj.getString("managetype"));
        for (String compKey : TemplateUtil.getAllCompKeyListByTplEntry(billObj)) {
            DynamicObject compObj = TemplateUtil.getComponentData(String.valueOf(billObj.getPkValue()), compKey);
            // Only purchase-list components that have data under this project are copied.
            if (!TemplateUtil.getPurListCompKeySet().contains(compKey) || null == compObj) {
                continue;
            }
            DynamicObject newCompObj = (DynamicObject) OrmUtils.clone(compObj, false, true);
            // The clone is re-parented to the tender bill before its rows are cut.
            newCompObj.set("parentid", tenderBill.getPkValue());
            newCompObj.set("pentitykey", "tnd_tenderbill");
            newCompObj.set("entitykey", compKey);
            DynamicObjectCollection rows = newCompObj.getDynamicObjectCollection("entryentity");
            // Drops rows outside the supplier's ids. For example, with idList ["11"], rows of
            // packages 11 and 12 keep only the package-11 row.
            rows.removeIf(row -> !idList.contains(String.valueOf(row.getLong(isByItem ? "purlist.id" : "package.id"))));
            for (DynamicObject row : rows) {
                // Each kept row is stamped with the tender's supplier and billtype "2".
                row.set("supplier", tenderBill.get("supplier"));
                row.set("billtype", "2");
            }
            SaveServiceHelper.save(new DynamicObject[] {newCompObj});
        }
    }
}
