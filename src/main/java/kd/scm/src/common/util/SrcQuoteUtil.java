/*
 * Creates, deletes and checks quote bills (tnd_quotebill) for sourcing projects (src_purlist).
 * Creation loads each project with its template component data, groups suppliers into
 * "projectId_supplierId" keys and skips keys that already have a quote bill. For each remaining
 * key it saves a quote header through createQuoBill, then createCompData copies every template
 * component with its entry rows narrowed to that supplier's packages or purchase-list rows. Cost
 * details are removed before quote bills are deleted, and copied after each component is saved.
 */
package kd.scm.src.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.enums.ProcessStatusEnums;
import kd.scm.pds.common.enums.QuoteTurnsEnums;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsCostDetailUtils;
import kd.scm.pds.common.util.PdsPurlistUtils;
import kd.scm.pds.common.util.SrcDateUtils;
import kd.scm.pds.common.util.SupplierUtil;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.pds.common.util.TenderSupplierUtils;
import kd.scm.pds.common.util.TndQuoteUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 报价工具类
 */
public class SrcQuoteUtil {

    /**
     * Project ids come from the passed objects; an empty id list returns an empty OperationResult
     * without querying or deleting anything.
     */
    public static OperationResult deleteQuoteBill(DynamicObject[] objs) {
        List<Long> idList = DynamicObjectUtil.array2ListId(objs, "id");
        if (idList.size() == 0) {
            return new OperationResult();
        }
        // Every quote bill whose project is among the passed ids is collected, whatever its
        // status.
        QFilter filter = new QFilter("project", "in", idList);
        DynamicObjectCollection quoBillCols = QueryServiceHelper.query("tnd_quotebill", "id", new QFilter[] { filter });
        List<Long> quoBillIdList = DynamicObjectUtil.col2ListId(quoBillCols, "id");
        // Cost details tied to both the projects and their quote bills are removed before the
        // delete operation runs on the bills.
        PdsCostDetailUtils.deleteCostByBillIds(idList, quoBillIdList);
        OperateOption option = OperateOption.create();
        // Both operation variables are set to the string "true", since setVariableValue takes
        // string values.
        option.setVariableValue("ignoreValidation", String.valueOf(true));
        option.setVariableValue("ishasright", String.valueOf(true));
        return OperationServiceHelper.executeOperate("delete", "tnd_quotebill", quoBillIdList.toArray(new Long[] {}),
            option);
    }

    /**
     * @param obj
     * @return boolean 供应商是否报价
     */
    public static boolean isSupplierQuoted(DynamicObject obj) {
        // A project counts as quoted as soon as any audited quote bill references it; bills that
        // are only saved or submitted do not count.
        QFilter filter = new QFilter("project", "in", obj.getPkValue());
        filter.and("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        return QueryServiceHelper.exists("tnd_quotebill", new QFilter[] { filter });
    }

    /**
     * 按供应商集合创建报价单
     * @param objs 寻源单
     * @param supColList 供应商集合
     */
    public static void createQuoteBillBySupCol(DynamicObject[] objs, List<DynamicObject> supColList) {
        // Same flow as createQuoteBill, except the supplier groups come from the passed supplier
        // list instead of from change bills, and no change bill remark is copied.
        List<Long> idList = DynamicObjectUtil.array2ListId(objs, "id");
        if (idList.size() == 0) {
            return;
        }
        QFilter filter = new QFilter("id", "in", idList);
        // 寻源单id-寻源单DynamicObject
        Map<String, DynamicObject> billID_objMap = new HashMap<>(4);
        // 寻源单id-模板BOM动态属性名-DynamicObject
        Map<String, Map<String, DynamicObject>> billID_compKeyMap = new HashMap<>(4);
        // Unlike createQuoteBill, this select list also loads srctype.id.
        String selectFields = "id,template,org,ismustapply,managetype,isitemsupplier,stopbiddate,isadd,"
            + "tplentry.tmp_template,tplentry.tmp_component,tplentry.tmp_bizobject,"
            + "sourcetype.number,srctype.id,projectf7.isviepush,projectf7.opentype";
        DynamicObject[] purListObjs = BusinessDataServiceHelper.load("src_purlist", selectFields, new QFilter[] { filter });
        // Two lookups are built per project: id to loaded object, and id to a map of component key
        // to component data. Components whose data comes back null are left out, so they are never
        // copied.
        for (DynamicObject obj : purListObjs) {
            Map<String, DynamicObject> compKey_objMap = new HashMap<>(4);
            List<String> compKeyList = TemplateUtil.getCompKeyListByTplEntry(obj);
            for (String compKey : compKeyList) {
                DynamicObject compObj = TemplateUtil.getCompData(obj, compKey);
                if (null == compObj) {
                    continue;
                }
                compKey_objMap.put(compKey, compObj);
            }
            billID_objMap.put(obj.getPkValue().toString(), obj);
            // putIfAbsent keeps the first component map if an id repeats, while billID_objMap
            // keeps the last object.
            billID_compKeyMap.putIfAbsent(obj.getPkValue().toString(), compKey_objMap);
        }
        // supKey-pkg集合
        Map<String, List<String>> supKey_packageId = SrcTenderUtil.getSupGroupSetByData(purListObjs, supColList);
        // No supplier group means nothing to create, so the method stops before querying existing
        // bills.
        List<String> supKeyList = new ArrayList<>(supKey_packageId.keySet());
        if (supKeyList.size() == 0) {
            return;
        }
        // 查询已创建的报价单
        Map<String, String> existsQuoteData = getExistsQuoteData(idList, "tnd_quotebill");
        for (String supGroup : supKeyList) {
            // Existing bills are keyed "projectId_supplierId"; a group matching such a key already
            // has a quote bill and is skipped, which keeps reruns from duplicating it.
            if (null != existsQuoteData.get(supGroup)) {
                continue;
            }
            // The first "_" segment is the project id, e.g. "1001_2002" gives billId "1001", which
            // must match a loaded project or the group is skipped.
            Object[] keys = CommonUtil.str2objs(supGroup, "_");
            if (keys.length < 1) {
                continue;
            }
            String billId = keys[0].toString();
            DynamicObject billObj = billID_objMap.get(billId);
            if (null == billObj) {
                continue;
            }
            Map<String, DynamicObject> compKey_objMap = billID_compKeyMap.get(billId);
            List<String> pkgOrPurListidList = null;
            // 当前寻源单下的物料管理方式
            String manageType = billObj.getString("managetype");
            // 如果按明细 不需要设置 包
            if (!"3".equals(manageType)) {
                // Per the comment above, manage type "3" is by detail. Only other types get
                // package ids; for "3" the list stays null, and createCompData then keeps every
                // row whose purlist is an object.
                pkgOrPurListidList = supKey_packageId.get(supGroup);
            }
            // Passing null change bills means no remark is copied to the new bill.
            DynamicObject quoBill = createQuoBill(supGroup, billObj, null);
            createCompData(quoBill, pkgOrPurListidList, compKey_objMap, manageType);
        }
    }

    /**
     * 寻源单生成报价
     * @param objs 寻源单EntityType
     */
    public static void createQuoteBill(DynamicObject[] objs, DynamicObject[] bidChangeObjs) {
        // Supplier groups are derived from the projects plus their change bills. A quote bill is
        // created only for groups that have no bill yet.
        List<Long> idList = DynamicObjectUtil.array2ListId(objs, "id");
        if (idList.size() == 0) {
            return;
        }
        QFilter filter = new QFilter("id", "in", idList);
        // 寻源单id-寻源单DynamicObject
        Map<String, DynamicObject> billID_objMap = new HashMap<>(4);
        // 寻源单id-模板BOM动态属性名-DynamicObject
        Map<String, Map<String, DynamicObject>> billID_compKeyMap = new HashMap<>(4);
        // Fields loaded here are the ones createQuoBill and the template helpers read from the
        // project.
        String selectFields = "id,template,org,ismustapply,managetype,isitemsupplier,stopbiddate,isadd,"
            + "tplentry.tmp_template,tplentry.tmp_component,tplentry.tmp_bizobject,"
            + "sourcetype.number,projectf7.isviepush,projectf7.opentype";
        DynamicObject[] purListObjs = BusinessDataServiceHelper.load("src_purlist", selectFields, new QFilter[] { filter });
        for (DynamicObject obj : purListObjs) {
            Map<String, DynamicObject> compKey_objMap = new HashMap<>(4);
            List<String> compKeyList = TemplateUtil.getCompKeyListByTplEntry(obj);
            for (String compKey : compKeyList) {
                DynamicObject compObj = TemplateUtil.getCompData(obj, compKey);
                if (null == compObj) {
                    continue;
                }
                compKey_objMap.put(compKey, compObj);
            }
            billID_objMap.put(obj.getPkValue().toString(), obj);
            billID_compKeyMap.putIfAbsent(obj.getPkValue().toString(), compKey_objMap);
        }
        // supKey-packageId集合
        Map<String, List<String>> supKey_packageId = SrcTenderUtil.getSupGroupSet(objs, bidChangeObjs);
        // supKey-matOrPurMatId
        Map<String, List<String>> supKey_matIdMap = SrcTenderUtil.getSupMatGroupSet(objs, bidChangeObjs);
        // Keys of the package map and the material map are concatenated into one list to drive the
        // loop.
        List<String> supKeyList = new ArrayList<>();
        supKeyList.addAll(supKey_packageId.keySet());
        supKeyList.addAll(supKey_matIdMap.keySet());
        if (supKeyList.size() == 0) {
            return;
        }
        // 查询已创建的报价单
        Map<String, String> existsQuoteData = getExistsQuoteData(idList, "tnd_quotebill");
        for (String supGroup : supKeyList) {
            if (null != existsQuoteData.get(supGroup)) {
                continue;
            }
            Object[] keys = CommonUtil.str2objs(supGroup, "_");
            if (keys.length < 1) {
                continue;
            }
            String billId = keys[0].toString();
            DynamicObject billObj = billID_objMap.get(billId);
            if (null == billObj) {
                continue;
            }
            Map<String, DynamicObject> compKey_objMap = billID_compKeyMap.get(billId);
            List<String> pkgOrPurListidList = null;
            // 当前寻源单下的物料管理方式
            String manageType = billObj.getString("managetype");
            // By-detail projects ("3") filter rows by purchase-list ids from the material map;
            // other types use package ids.
            if ("3".equals(manageType)) {
                pkgOrPurListidList = supKey_matIdMap.get(supGroup);
            } else {
                pkgOrPurListidList = supKey_packageId.get(supGroup);
            }
            // The change bills are passed so that the first one's remark is copied into the quote
            // bill.
            DynamicObject quoBill = createQuoBill(supGroup, billObj, bidChangeObjs);
            createCompData(quoBill, pkgOrPurListidList, compKey_objMap, manageType);
        }
    }

    /**
     * 查询已创建的报价单
     * @param idList 寻源单ID集合
     * @return Map<String, String> key:寻源单ID_供应商ID value:报价单ID
     */
    public static Map<String, String> getExistsQuoteData(List<Long> idList, String entityKey) {
        // Project 1001 with supplier 2002 and bill 3003 yields "1001_2002" -> "3003". A later row
        // with the same pair overwrites an earlier one.
        QFilter filter = new QFilter("project", "in", idList);
        DynamicObjectCollection objs =
            QueryServiceHelper.query(entityKey, "id,project,suppliertype,supplier", filter.toArray());
        Map<String, String> existsMap = new HashMap<>(8);
        for (DynamicObject obj : objs) {
            StringBuilder projectSupKey = new StringBuilder();
            projectSupKey.append(obj.getLong("project")).append("_").append(obj.get("supplier"));
            existsMap.put(projectSupKey.toString(), String.valueOf(obj.get("id")));
        }
        return existsMap;
    }

    /**
     * 创建报价单
     * @param supGroup supKey
     * @param billObj 寻源单BO
     * @param bidChangeObjs 变更单
     */
    private static DynamicObject createQuoBill(String supGroup, DynamicObject billObj, DynamicObject[] bidChangeObjs) {
        // A group with fewer than two "_" segments returns a new, unsaved bill without a primary
        // key, number or supplier.
        DynamicObject quoBill = BusinessDataServiceHelper.newDynamicObject("tnd_quotebill");
        Object[] keys = CommonUtil.str2objs(supGroup, "_");
        if (keys.length < 2) {
            return quoBill;
        }
        String billId = String.valueOf(keys[0]);
        String supId = String.valueOf(keys[1]);
        // The primary key is set before the coding rule runs and before saving, so the bill number
        // and the components' parentid can rely on it.
        ORMUtil.setPrimaryKey(quoBill);
        String billNo = CodeRuleServiceHelper.getNumber("tnd_quotebill", quoBill, null);
        quoBill.set("billno", billNo);
        DynamicObject template = billObj.getDynamicObject("template");
        if (null != template) {
            quoBill.set("template", template.getPkValue());
        }
        DynamicObject org = billObj.getDynamicObject("org");
        // A project without an org stores 0L.
        quoBill.set("org", null == org ? 0L : org.getPkValue());
        quoBill.set("supplier", supId);
        // The supplier type taken from the project names the entity used to load the supplier by
        // id, and is stored on the bill for later lookups.
        String supType = SupplierUtil.getSupType(billObj);
        quoBill.set("suppliertype", supType);
        DynamicObject supplier = BusinessDataServiceHelper.loadSingle(Long.parseLong(supId), supType);
        if (null != supplier) {
            DynamicObject bizPartner = SupplierUtil.getBizPartner(supplier.getPkValue(), supType);
            if (null != bizPartner) {
                quoBill.set("bizpartner", bizPartner.getPkValue());
            }
        }
        quoBill.set("project", billId);
        quoBill.set("creator", RequestContext.get().getCurrUserId());
        Date now = TimeServiceHelper.now();
        // A project without a stop bid date gets SrcDateUtils.getMaxDate as its deadline.
        Date deadLine =
            null == billObj.getDate("stopbiddate") ? SrcDateUtils.getMaxDate() : billObj.getDate("stopbiddate");
        quoBill.set("deadline", deadLine);
        quoBill.set("createtime", now);
        // Bills start as saved and processing; the check below switches them to submitted.
        quoBill.set("billstatus", BillStatusEnum.SAVE.getVal());
        quoBill.set("bizstatus", ProcessStatusEnums.PROCESSING.getValue());
        // 如果寻源方式为竞价或电子竞价，或竞价发布，设置报价单状态为提交，同时设置isCompete字段为true
        String sourceType = billObj.getString("sourcetype.number");
        boolean isViePublish = billObj.getBoolean("projectf7.isviepush");
        // Either a vie or electronic auction source type, or the project's isviepush flag, marks
        // the bill as competing and submitted.
        if (SourceTypeEnums.getValues(new String[] {SourceTypeEnums.VIE.getValue(), SourceTypeEnums.ELECTRONIC_AUCTION.getValue()}).contains(sourceType) || isViePublish) {
            quoBill.set("iscompete", Boolean.TRUE);
            quoBill.set("billstatus", BillStatusEnum.SUBMIT.getVal());
        }
        quoBill.set("turns", QuoteTurnsEnums.NEGOTIATE00.getValue());
        // The project's opentype is copied, with "1" passed as the fallback value.
        quoBill.set("opentype", PdsCommonUtils.object2String(billObj.get("projectf7.opentype"), "1"));
        quoBill.set("isadd", billObj.getBoolean("isadd"));
        if (bidChangeObjs != null && bidChangeObjs.length > 0) {
            quoBill.set("remark", bidChangeObjs[0].getString("remark"));
        }
        // 设置是否寻源协同员
        SupplierUtil.setIsPurAgent(quoBill, Long.parseLong(billId), Long.parseLong(supId));
        // 设置供应商用户
        SupplierUtil.setSupplierUser(quoBill, Long.parseLong(billId), Long.parseLong(supId));
        // 填充BOM动态
        TemplateUtil.createTplEntryData(billObj, quoBill);
        // 根据寻源单源头来源规则更新报价单相关数据
        TndQuoteUtil.copyDynamicObjectValueByTarget(billObj, quoBill);
        // The header is saved here, before any component data; createCompData later reads project,
        // supplier and primary key from this object.
        Object[] objs = SaveServiceHelper.save(new DynamicObject[] { quoBill });
        if (objs.length > 0) {
        }
        return quoBill;
    }

    /**
     * 填充其他明细
     * @param quoBill 报价单动态对象
     * @param idList matOrPur分录ID
     * @param compKey_objMap 模板配置的元数据动态对象
     * @param manageType 寻源单管理方式
     */
    private static void createCompData(DynamicObject quoBill, List<String> idList,
        Map<String, DynamicObject> compKey_objMap, String manageType) {
        // The supplier is loaded again to get its tax item for rows that have none.
        String supType = quoBill.getString("suppliertype");
        long supplierId = quoBill.getLong("supplier");
        DynamicObject supplier = BusinessDataServiceHelper.loadSingle(supplierId, supType);
        DynamicObject supTaxItemObj = supplier.getDynamicObject("taxrate");
        // Only manage type "2" counts as by package; the flag decides how invitation keys are
        // built and looked up.
        boolean isByPackage = "2".equals(manageType);
        // 供应商及其所邀标段 Set<retrunOrBid
        // _package/_packageentryid/_project/_projectentryid>
        Map<String, Set<Long>> supplier_PurlistIdSet = TenderSupplierUtils.getSupplier_PurlistIdSet("src_supplierinvite",
            quoBill.getLong("project"), supplierId, isByPackage);
        // Component keys from the project's template entries decide below whether a row also gets
        // the supplier name.
        List<String> compKeys = TemplateUtil
            .getCompKeyListByTplEntry(BusinessDataServiceHelper.loadSingle(quoBill.getLong("project"), "src_purlist"));
        // 需要按上面各包邀请供应商而赋值
        Set<String> purlistCompKeys = TemplateUtil.getPurListCompKeySet();
        // These two components are removed from the set, so their rows are never filtered by
        // invitation.
        purlistCompKeys.remove("src_purlistbizitem");
        purlistCompKeys.remove("src_purlist_item");
        // Rows whose id is in this set are skipped during copying.
        Set<Long> purListEndIds = PdsPurlistUtils.getPurilstEndIds(PdsCommonUtils.object2Long(quoBill.get("project")));
        for (Map.Entry<String, DynamicObject> compKey_obj : compKey_objMap.entrySet()) {
            DynamicObject compData = compKey_obj.getValue();
            String compKey = compKey_obj.getKey();
            // The component header is cloned so its entry rows can be cleared and refilled with
            // only this supplier's filtered copies.
            DynamicObject newCompData = (DynamicObject)OrmUtils.clone(compData, false, true);
            // 主实体id
            newCompData.set("parentid", quoBill.getPkValue());
            // 当前分录动态属性名
            newCompData.set("entitykey", compKey);
            // 父实体的动态对象名
            newCompData.set("pentitykey", quoBill.getDynamicObjectType().getName());
            // 数据来源 2-业务导入
            newCompData.set("origin", "2");
            DynamicObjectCollection newCols = null;
            // Components without an entryentity collection make this call throw; their header is
            // saved as is and no rows or cost data are processed.
            try {
                newCols = newCompData.getDynamicObjectCollection("entryentity");
            } catch (Exception e) {
                // 有一些元数据没有分录需要特殊处理
                SaveServiceHelper.save(new DynamicObject[] {newCompData});
                continue;
            }
            // 不同元数据需要填充的单据体属性
            setOtherCompEntryData(compKey, quoBill, newCompData);
            // The rows carried over by the clone are dropped; only filtered copies of the source
            // rows are added back.
            newCols.clear();
            DynamicObjectCollection cols = compData.getDynamicObjectCollection("entryentity");
            // The srcentryid property is detected on the first source row's type, so an empty
            // component never sets it.
            boolean hasSrcEntryId = 
                cols.size() > 0 && 
                null != cols.get(0).getDataEntityType().getProperties().get("srcentryid");
            for (DynamicObject col : cols) {
                // Rows whose id is among the ended purchase-list ids are never copied to the quote
                // bill.
                if (null != purListEndIds && purListEndIds.size() > 0 && purListEndIds.contains(col.getLong("id"))) {
                    continue;
                }
                // By detail: a row whose purlist is not an object is skipped; with a null id list
                // all remaining rows pass; otherwise only listed purlist ids pass.
                if ("3".equals(manageType)) {
                    Object purListObj = col.get("purlist");
                    if (!(purListObj instanceof DynamicObject)) {
                        continue;
                    } else {
                        String purlistId = String.valueOf(((DynamicObject)purListObj).getPkValue());
                        if (null != idList && !idList.contains(purlistId)) {
                            continue;
                        }
                    }
                } else {
                    // A package stored as a String skips the row. A null package passes the
                    // package check, and a package named "ByItem" passes even if its id is not in
                    // the list.
                    Object packageObj = col.get("package");
                    if (packageObj instanceof String) {
                        continue;
                    }
                    DynamicObject packageDyObj = (DynamicObject)packageObj;
                    if (null != packageObj) {
                        String packageName = packageDyObj.getString("packagename");
                        if (!idList.contains(packageDyObj.getPkValue().toString())
                            && !StringUtils.equals(packageName, "ByItem")) {
                            continue;
                        }
                    }
                    // 其他明细按邀任务筛选，谁邀请谁响应
                    if (purlistCompKeys.contains(compKey)) {
                        String sup_Pkg_key = PdsCommonUtils.getSup_Pkg_Key(col, isByPackage,
                            PdsCommonUtils.object2Long(supplierId), 0L);
                        Set<Long> purlistIds = supplier_PurlistIdSet.get(sup_Pkg_key);
                        if (null != purlistIds && purlistIds.size() > 0) {
                            if (!purlistIds.contains((col.getLong("id")))) {
                                continue;
                            }
                        }
                    }
                }
                // Each kept row is cloned and stamped with the bill's supplier, supplier type,
                // compkey and billtype "2".
                DynamicObject newCol = (DynamicObject)OrmUtils.clone(col, true, true);
                newCol.set("supplier", quoBill.get("supplier"));
                // The supplier name is set only when the component's extend name is among the
                // project's template component keys.
                if (compKeys.contains(compData.getDataEntityType().getExtendName())) {
                    newCol.set("suppliername", supplier.getString("name"));
                }
                newCol.set("supplier_id", quoBill.get("supplier"));
                newCol.set("suppliertype", quoBill.get("suppliertype"));
                // 业务导入
                newCol.set("billtype", "2");
                newCol.set("compkey", compKey);
                String turns = newCol.getString("turns");
                // Null or blank turns default to NEGOTIATE00, the same round set on the header.
                if (null == turns || turns.trim().length() == 0) {
                    newCol.set("turns", QuoteTurnsEnums.NEGOTIATE00.getValue());
                }
                // 分录无税码时，取供应商上的税码及税率
                if (null != supTaxItemObj && null == newCol.getDynamicObject("taxitem")) {
                    newCol.set("taxitem", supTaxItemObj.getPkValue());
                    newCol.set("taxitem_id", supTaxItemObj.getPkValue());
                    BigDecimal taxRateVal = supTaxItemObj.getBigDecimal("taxrate");
                    newCol.set("taxrate", taxRateVal);
                }
                // Copied rows start with costdetail and isnew set to "0", and point to the quote
                // bill through entryparentid.
                newCol.set("costdetail", "0");
                newCol.set("isnew", "0");
                newCol.set("entryparentid", quoBill.getPkValue());
                if (hasSrcEntryId) {
                    // 放入源明细ID
                    newCol.set("srcentryid", col.getPkValue());
                }
                newCols.add(newCol);
            }
            // 保存其他明细
            SaveServiceHelper.save(new DynamicObject[] { newCompData });
            // 处理预算费用
            PdsCostDetailUtils.handleCostDetail("src_costdetail", cols, true);

            // 拷贝预算费用
            String projectId = String.valueOf(quoBill.getLong("project"));
            // The component is saved and the source rows' cost details are handled first; cost
            // data is then copied onto the new rows under the project id as a string.
            PdsCostDetailUtils.copyCostData(projectId, newCols);
        }
    }

    /**
     * 其他元数据需要填充的属性 做个性化处理
     * @param compKey 元数据动态属性名
     * @param quoteObj 报价单DynamicObject
     * @param newCompData 需要设置的元数据DynamicObject
     */
    private static void setOtherCompEntryData(String compKey, DynamicObject quoteObj, DynamicObject newCompData) {
        // Only the src_purlist_item component gets this handling: each itementity row receives the
        // quote bill's supplier and project ids. Rows in entryentity are not touched here.
        if ("src_purlist_item".equals(compKey)) {
            // 其他明细-服务供应商及服务项目相关信息处理
            Object project = quoteObj.get("project");
            Object supplier = quoteObj.get("supplier");
            DynamicObjectCollection newCols = newCompData.getDynamicObjectCollection("itementity");
            for (DynamicObject col : newCols) {
                col.set("itemsupplier", supplier);
                col.set("itemsupplier_id", supplier);
                col.set("itemproject", project);
                col.set("itemproject_id", project);
            }
        }
    }
}
