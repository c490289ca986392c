/*
 * Helper routines for a sourcing project's purchase-list component rows (src_purlistf7) and the
 * records around them: packages (src_packagef7), invited suppliers, item-supplier components and
 * bidding suppliers (src_bidopensupplier). Most methods load rows with a QFilter on the project or
 * billid, change fields in memory, then write back through SaveServiceHelper or
 * DeleteServiceHelper. updatePurListEntry keeps packages in step with the rows by package name,
 * using the name "ByItem" for rows that have none. createSupDataBySourceList turns the suppliers
 * returned by a remote source-list service into item-supplier or invitation data.
 * quickBuildPurListData clones rows per supplier and package, and some steps are handed to
 * extension plugins looked up by name.
 */
package kd.scm.src.common.util;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.scm.common.ORMUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.PdsBizNodeEnums;
import kd.scm.pds.common.enums.PdsFlowConfigEnum;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.enums.QuoteTurnsEnums;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.suplinkman.PdsLinkManFacade;
import kd.scm.pds.common.util.ComponentUtils;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsCompConfigUtil;
import kd.scm.pds.common.util.PdsFlowConfigUtils;
import kd.scm.pds.common.util.SrcExchangeRateUtils;
import kd.scm.pds.common.util.SupplierUtil;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.extplugin.purlist.SrcPurlistEntryEditHandler;

/**
 * @desc 采购清单工具类
 */
public class SrcPurListUtil {
    /**
     * Shared logger. setInviteSupData, deleteItemSupplierData, getPmSourceListData, setCompData
     * and createTenderSupEntry write their outcomes and caught errors here instead of throwing.
     */
    private static Log log = LogFactory.getLog(SrcPurListUtil.class);

    /**
     * Passes the component view, its data entity as the bill object, and the bill view's data
     * entity as the project object to the plugin registered as IPurListWriteBackSrcEntryData. When
     * no such plugin is registered, the method does nothing.
     */
    public static void writeBackSrcEntryData(IFormView compView, IFormView billView) {
        // 获取扩展插件
        IExtPluginHandler writeBackHandle = (IExtPluginHandler) ExtPluginFactory.getInstance().getExtPluginInstance("IPurListWriteBackSrcEntryData");
        if (null != writeBackHandle) {
            ExtPluginContext context = new ExtPluginContext();
            context.setView(compView);
            context.setBillObj(compView.getModel().getDataEntity(true));
            context.setProjectObj(billView.getModel().getDataEntity(true));
            writeBackHandle.process(context);
        }
    }

    /**
     * 同一采购清单下只有一行符合配比结果的数据时，默认配比100%
     */
    public static void validatorMaterialNaneSupplier(DynamicObjectCollection rows) {
        // Null or empty input returns at once. The project is read from the first row only, so all
        // rows are expected to belong to one project; a zero project id also ends the method.
        if (null == rows
                || rows.size() == 0) {
            return;
        }
        long projectId = rows.get(0).getLong("project.id");
        if (projectId == 0) {
            return;
        }
        // Loads the project's rule record only to read ratiotype, which defaults to "1" when
        // empty. Type "9" later selects the branch that only fills a ratio that is not yet
        // positive.
        DynamicObject ratioRuleObj = BusinessDataServiceHelper.loadSingle(projectId, "src_project_rule");
        String ratioType = PdsCommonUtils.object2String(ratioRuleObj.get("ratiotype"), "1");
        // 订单配比参数
        Object orderRatioObj = ParamUtil.getParamObj("0DUM2+6E41IA", "orderratio");
        // When the parameter is unset, the list ",1,2,5," is used. The leading and trailing commas
        // produce empty tokens that the filter below drops, so the allowed result codes become [1,
        // 2, 5].
        String orderRatio = (orderRatioObj == null) ? ",1,2,5," : String.valueOf(orderRatioObj);
        // 过滤掉结果不在配比范围内的数据
        List<String> orderRatioIndex = Arrays.stream(orderRatio.split(","))
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toList());
        // Rows without a purchase list, or whose result code is not allowed, are dropped; the rest
        // are grouped by purlist.id. Example: results 1, 1 and 3 on purlist 10 and result 2 on
        // purlist 11 give {10: two rows, 11: one row}, so only the row of purlist 11 is changed
        // below.
        Map<String, List<DynamicObject>> materialMap = rows.stream()
                .filter(row -> !Objects.isNull(row.getDynamicObject("purlist")))
                .filter(row -> orderRatioIndex.contains(row.getString("result")))
                .collect(Collectors.groupingBy(row -> row.getString("purlist.id")));
        // 当采购清单下只有一行数据时，配比设为100%
        materialMap.forEach((key, value) -> {
            // Only a purchase list with exactly one qualifying row gets a ratio; groups of two or
            // more rows are left unchanged.
            if (value.size() == 1) {
                DynamicObject col = value.get(0);
                // Under ratio type "9", an existing positive orderratio is kept and only a zero or
                // negative one becomes 100. For any other type, the ratio is forced to 100, and a
                // cfmqty that is not positive is copied from qty.
                if ("9".equals(ratioType)) {
                    // 按百分比配比时
                    if (col.getBigDecimal("orderratio").compareTo(BigDecimal.ZERO) <= 0) {
                        col.set("orderratio", 100);
                    }
                } else {
                    col.set("orderratio", 100);
                    if (col.getBigDecimal("cfmqty").compareTo(BigDecimal.ZERO) <= 0) {
                        // 如果中标数量未填充，则设置成询价数量
                        col.set("cfmqty", col.getBigDecimal("qty"));
                    }
                }
            }
        });
    }

    /**
     * <p>
     * 获取邀请的供应商
     * </p><br/>
     *
     * @param pkValue <值类型：Object><p>
     *                寻源项目id
     *                </p>
     */
    public static List<Long> getInviteSupplier(Object pkValue) {
        // 获取供应商邀请组件分录数据
        DynamicObject supplierObj = TemplateUtil.getComponentData(String.valueOf(pkValue), "src_supplier_invite");
        // Returns null, not an empty list, when the project has no supplier-invitation component,
        // so callers must check for null.
        if (null == supplierObj) {
            return null;
        }
        DynamicObjectCollection rows = supplierObj.getDynamicObjectCollection("entrysupplier");
        // Keeps only rows marked isinvite that have a supplier. Returns the distinct supplier
        // primary keys, parsed as long, in first-seen order.
        return rows.stream()
                .filter(row -> row.getDynamicObject("supplier") != null && row.getBoolean("isinvite"))
                .map(row -> Long.parseLong(row.getDynamicObject("supplier").getPkValue().toString()))
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * 获取受邀供应商
     *
     * @param pkValue
     * @return 邀请的供应商及分包，key为supplier、package
     */
    public static List<Map<String, Object>> getInviteSupplierAndPackage(Object pkValue) {
        // An empty query result returns null. Rows that exist but do not qualify return an empty
        // list instead.
        DynamicObject[] rows = getInviteSupplierEntry(pkValue);
        if (rows.length == 0) {
            return null;
        }
        List<Map<String, Object>> resultList = new ArrayList<>(32);
        for (DynamicObject row : rows) {
            Map<String, Object> resultMap = new HashMap<>(32);
            // A row is kept only if it is invited and has both a supplier and a package. The map
            // holds the supplier object and the package's packagename, not the package id.
            if (row.getBoolean("isinvite")
                    && null != row.getDynamicObject("supplier")
                    && null != row.getDynamicObject("package")) {
                resultMap.put("supplier", row.getDynamicObject("supplier"));
                resultMap.put("package", row.getDynamicObject("package").get("packagename"));
                resultList.add(resultMap);
            }
        }

        return resultList;
    }

    /**
     * 获取受邀供应商单据体
     *
     * @param pkValue
     * @return
     */
    private static DynamicObject[] getInviteSupplierEntry(Object pkValue) {
        // Only isinvite, suppliertype, supplier and package are requested for the bidding-supplier
        // rows of this billid.
        return BusinessDataServiceHelper.load("src_bidopensupplier",
                "isinvite,suppliertype,supplier,package",
                new QFilter[]{new QFilter("billid", "=", pkValue)});
    }

    /**
     * 更新组件采购清单的分包、项目、行状态、报价轮次、采购清单等数据，并维护分包信息
     *
     * @param obj
     */
    public static void updatePurListEntry(DynamicObject obj) {
        // Returns early without a template. Otherwise it aligns each purchase-list row with a
        // package, fills blank defaults, sets turns to QuoteTurnsEnums.NEGOTIATE00 on every row,
        // decides ismultipackage, and saves the project, the rows and any new packages.
        DynamicObject template = obj.getDynamicObject("template");
        if (null == template) {
            return;
        }
        long sourceFlowId = SrmCommonUtil.getPkValue(obj.getDynamicObject("srctype"));
        // The flow configuration's isManualCreatePackage extension parameter is read by the
        // project's source-flow id and defaults to false. It decides below whether unused packages
        // may be deleted.
        boolean isManualCreatePackage = ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById("pds_flowconfig", sourceFlowId, "isManualCreatePackage", false, SrmCommonUtil.getPkValue(obj)));
        // The ids of the template's components are the billid values that select this project's
        // purchase-list rows.
        List<Long> compIdList = TemplateUtil.getCompIdList(obj);
        List<DynamicObject> packageF7List = new ArrayList<>();
        Set<String> packageSet = new HashSet<>(16);// 已处理的分包名
        // 数据库已保存的组件分录的分包名称
        QFilter purListFilter = new QFilter("billid", "in", compIdList);
        // Rows are ordered by packagename. The first row seen for each name therefore decides in
        // the loop below whether that package is reused or created.
        DynamicObject[] objs = BusinessDataServiceHelper.load("src_purlistf7",
                "packagename,package,project,entrystatus,purlist,billtype,"
                        + "suppliertype,turns,org,reqsource,isbizitem,currency,loccurr,"
                        + "exratetable,exratedate,exrate,quotation",
                new QFilter[]{purListFilter}, "packagename");
        // Package names still in use. Business-item rows (isbizitem) are ignored, and an empty
        // name counts as "ByItem".
        Set<String> newPackageSet = getPackageSetByPurlist(objs);
        String manageType = obj.getString("managetype");
        // Under management type "2", "ByItem" is not kept as a live name. This matches the loop
        // below, which leaves blank names blank for that type.
        if ("2".equals(manageType)) {
            newPackageSet.remove("ByItem");
        }
        // 删除采购清单中已不再使用的分包
        Set<String> delPackageSet = new HashSet<>(newPackageSet.size());
        // Every existing package of the project is indexed by name to its id. Names no longer used
        // by any row are collected for deletion.
        QFilter filter = new QFilter("project", "=", obj.getPkValue());
        Map<String, Long> pkgMap = new HashMap<>(16);
        DynamicObject[] pkgObjs = BusinessDataServiceHelper.load("src_packagef7",
                "packagename", new QFilter[]{filter});
        for (DynamicObject pkgObj : pkgObjs) {
            String packageName = pkgObj.getString("packagename");
            pkgMap.put(packageName, SrmCommonUtil.getPkValue(pkgObj));
            if (!newPackageSet.contains(packageName)) {
                delPackageSet.add(packageName);
            }
        }
        // Unused packages are deleted only when packages are not maintained by hand. The name
        // condition is added to the project filter, so only this project's unused packages are
        // removed.
        if (delPackageSet.size() > 0 && !isManualCreatePackage) {
            filter.and("packagename", "in", delPackageSet);
            DeleteServiceHelper.delete("src_packagef7", new QFilter[]{filter});
        }
        Map<String, Object> packageName_packF7IdMap = new HashMap<>(8);
        DynamicObject newObject = null;
        String packageName = null;
        // The default supplier type is resolved once and written to each row whose suppliertype is
        // blank.
        String supType = SupplierUtil.getSupType(null);
        for (int i = 0; i < objs.length; i++) {
            packageName = objs[i].getString("packagename");
            // A blank name becomes "ByItem" on the row itself, except under management type "2",
            // where the blank name is kept as it is.
            if (StringUtils.isEmpty(packageName) && !"2".equals(manageType)) {
                packageName = "ByItem";
                objs[i].set("packagename", packageName);
            }
            boolean isBizItem = objs[i].getBoolean("isbizitem");
            // packageSet resolves each name once. An existing id from pkgMap is reused; otherwise
            // a new src_packagef7 is built and queued for saving. Business-item rows skip this
            // step and only get an id if an earlier row already resolved their name.
            if (!isBizItem && packageSet.add(packageName)) {
                Long pkgPkVal = pkgMap.get(packageName);
                if (null != pkgPkVal
                        && pkgPkVal != 0) {
                    // 已存在分包
                    packageName_packF7IdMap.put(packageName, pkgPkVal);
                } else {
                    // 新增分包信息
                    newObject = createPackageF7(obj.getPkValue(), packageName, pkgMap);
                    packageF7List.add(newObject);
                    packageName_packF7IdMap.put(packageName, newObject.getPkValue());
                }
            }
            // The package is set by id. A name that no earlier row resolved gives null here.
            objs[i].set("package", packageName_packF7IdMap.get(packageName));
            objs[i].set("project", obj.getPkValue());
            String entryStatus = objs[i].getString("entrystatus");
            // A blank entry status becomes "A", and below, a blank bill type becomes "1".
            if (entryStatus.trim().length() == 0) {
                objs[i].set("entrystatus", "A");
            }
            String billtype = objs[i].getString("billtype");
            if (StringUtils.isBlank(billtype)) {
                objs[i].set("billtype", "1");
            }
            long purlistId = objs[i].getLong("purlist.id");
            // A row not linked to a purchase list has purlist pointed at its own primary key, so
            // grouping by purlist.id elsewhere finds a key for it.
            if (purlistId == 0) {
                // 未关联采购清单时取自身id
                objs[i].set("purlist", objs[i].getPkValue());
            }
            // 赋值默认供应商类型
            if (StringUtils.isBlank(objs[i].getString("suppliertype"))) {
                objs[i].set("suppliertype", supType);
            }
            // 重置报价轮次
            objs[i].set("turns", QuoteTurnsEnums.NEGOTIATE00.getValue());
            // 采购组织为空时取项目的采购组织
            DynamicObject orgObj = objs[i].getDynamicObject("org");
            // A missing org is copied from the project. Only rows that already had an org can get
            // an exchange-rate table: when reqsource is "4" and exratetable is empty, the table is
            // looked up from that org.
            if (Objects.isNull(orgObj)) {
                objs[i].set("org", SrmCommonUtil.getPkValue(obj.getDynamicObject("org")));
            } else {
                String reqSource = objs[i].getString("reqsource");
                Object exrateTable = objs[i].get("exratetable");
                // 需求来源为4且汇率表为空时，按采购组织取汇率表
                if (Objects.equals(reqSource, "4")
                        && null == exrateTable) {
                    objs[i].set("exratetable_id", SrcExchangeRateUtils.getRateTableIdByOrg(SrmCommonUtil.getPkValue(orgObj)));
                }
            }
        }
        // 保存前判断是否多包：存在非ByItem分包或新增多个分包时为多包
        boolean flag = (!CollectionUtils.isEmpty(packageName_packF7IdMap)
                && null == packageName_packF7IdMap.get("ByItem"))
                || packageF7List.size() > 1;
        // The project is multi-package when at least one package was resolved and none is
        // "ByItem", or when more than one new package is being created. Example: rows named P1 and
        // P2 give "1"; all-blank rows map only to ByItem and create at most one package, giving
        // "0"; ByItem plus a new P1 creates two packages, giving "1".
        if (flag) {
            // 多包
            obj.set("ismultipackage", "1");
        } else {
            obj.set("ismultipackage", "0");
        }
        // 先保存项目
        SaveServiceHelper.save(new DynamicObject[]{obj});
        // The project is saved first, then the rows, then the new packages. Rows may reference
        // package ids that so far exist only on the queued package objects, so the final save is
        // what backs those references with records.
        if (objs.length > 0) {
            SaveServiceHelper.save(objs);
        }
        if (packageF7List.size() > 0) {
            SaveServiceHelper.save(packageF7List.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 通过采购清单获得分包信息
     *
     * @param objs
     * @return
     */
    private static Set<String> getPackageSetByPurlist(DynamicObject[] objs) {
        Set<String> packageSet = new HashSet<>(16);

        for (int i = 0; i < objs.length; i++) {
            boolean isBizItem = objs[i].getBoolean("isbizitem");
            // Business-item rows contribute no package name, matching the skip in
            // updatePurListEntry.
            if (!isBizItem) {
                String packageName = objs[i].getString("packagename");
                if (StringUtils.isEmpty(packageName)) {
                    packageName = "ByItem";
                }
                packageSet.add(packageName);
            }
        }
        return packageSet;
    }

    /**
     * 管理方式为1时，清空组件采购清单中分包名为ByItem的行分包名
     *
     * @param obj
     */
    public static void deletePurlistCompPackage(DynamicObject obj) {
        // Only management type "1" is handled; for any other type nothing is loaded.
        String manageType = obj.getString("managetype");
        if (!"1".equals(manageType)) {
            return;
        }
        List<Long> compIdList = TemplateUtil.getCompIdList(obj);
        QFilter purListFilter = new QFilter("billid", "in", compIdList);
        DynamicObject[] objs = BusinessDataServiceHelper.load("src_purlistf7",
                "packagename,package,project,entrystatus,purlist", new QFilter[]{purListFilter});
        // Only rows that are actually renamed are collected and saved. When no row carries
        // "ByItem", no save happens.
        List<DynamicObject> changedObjList = new ArrayList<>(objs.length);
        boolean isChanged = false;
        for (DynamicObject purlistObj : objs) {
            String packageName = purlistObj.getString("packagename");
            if ("ByItem".equals(packageName)) {
                // The name becomes an empty string. updatePurListEntry turns that back into
                // "ByItem" if it runs again under a type other than "2".
                purlistObj.set("packagename", "");
                changedObjList.add(purlistObj);
                isChanged = true;
            }
        }
        if (isChanged) {
            SaveServiceHelper.save(changedObjList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Builds an unsaved src_packagef7 for the project. setPrimaryKey gives it a new key, and its
     * package field points at that key. When pkgMap holds a positive id for the name, that id
     * replaces the new key and is used for the package field, so the record keeps its existing
     * identity. The caller must save the object.
     */
    public static DynamicObject createPackageF7(Object projectId, String packageName, Map<String, Long> pkgMap) {
        DynamicObject newObject = BusinessDataServiceHelper.newDynamicObject("src_packagef7");
        ORMUtil.setPrimaryKey(newObject);
        newObject.set("packagename", packageName);
        newObject.set("project", projectId);
        long packageId = PdsCommonUtils.object2Long(pkgMap.get(packageName));
        if (packageId > 0) {
            newObject.set("id", packageId);
            newObject.set("package", packageId);
        } else {
            newObject.set("package", newObject.getPkValue());
        }
        return newObject;
    }

    /**
     * 获取分包下受邀且未放弃的供应商
     *
     * @param pkValue
     * @param packageId
     * @return
     */
    public static List<Long> getInviteSupplier(Object pkValue, Object packageId) {
        // Both ids are parsed from their string form, so they must be numeric and non-null.
        // Returns the distinct supplier ids of rows in that package that are invited and not
        // abandoned; no match gives an empty list.
        QFilter supFilter = new QFilter("billid", "=", Long.parseLong(pkValue.toString()))
                .and("isinvite", "=", Boolean.TRUE)
                .and("isabandon", "=", Boolean.FALSE)
                .and("package", "=", Long.parseLong(packageId.toString()));
        DynamicObjectCollection supRows = QueryServiceHelper.query("src_bidopensupplier",
                "suppliertype,supplier.id", supFilter.toArray());
        List<Long> supplierIds = supRows.stream().map(row -> row.getLong("supplier.id")).distinct().collect(Collectors.toList());
        return supplierIds;
    }

    /**
     * 判断可编辑询价数量的采购清单组件中是否存在数量不大于0的行
     *
     * @param project
     * @return
     */
    public static boolean purlistQtyIsZero(DynamicObject project) {
        // 获取采购清单
        QFilter filter = new QFilter("project", "=", Long.parseLong(project.getPkValue().toString()));
        StringBuilder selectFieldsSb = new StringBuilder();
        selectFieldsSb.append("entryid").append(',')
                .append("billid").append(',')
                .append("qty").append(',')
                .append("compkey");
        // Reads all purchase-list rows of the project, then groups them by compkey, so each
        // component's editable-field configuration is checked once.
        DynamicObjectCollection cols = QueryServiceHelper.query("src_purlistf7",
                selectFieldsSb.toString(), new QFilter[]{filter});
        // The src_purlist bill is loaded with the project's primary key. Its component
        // configuration decides which fields are editable.
        DynamicObject purlistObj = BusinessDataServiceHelper.loadSingle(project.getPkValue(), "src_purlist");

        Map<String, List<DynamicObject>> compKey_objMap = cols.stream().collect(
                Collectors.groupingBy(col -> col.getString("compkey")));
        // 采购清单组件可编辑字段包括询价数量，则判断是否数量为0
        for (Map.Entry<String, List<DynamicObject>> compKey_objEntry : compKey_objMap.entrySet()) {
            List<String> editProList = PdsCompConfigUtil.getEditablePros(purlistObj,
                    compKey_objEntry.getKey(), "entryentity");
            // Only components where qty is editable count. The first such component with a row
            // whose qty is zero or negative makes the result true; components with qty not
            // editable are ignored, even if their quantities are zero.
            if (editProList.contains("qty")) {
                long qtyZeroCount = compKey_objEntry.getValue().stream().filter(col -> col.getBigDecimal("qty").compareTo(BigDecimal.ZERO) <= 0).count();
                if (qtyZeroCount > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 根据项目采购清单的物料，从货源清单获取供应商，生成物料供应商或邀请供应商
     *
     * @param obj
     */
    public static void createSupDataBySourceList(DynamicObject obj) {
        // Reads every purchase-list row of the project and maps each material id to the purlist
        // values of all rows carrying it.
        DynamicObjectCollection purListF7Cols = getPurlistF7DataByProject(new Long[]{Long.valueOf(obj.getPkValue().toString())});
        Set<Long> matrialIdSet = new HashSet<>();
        Map<String, List<Object>> matrial_purlistIdMap = new HashMap<>(16);
        for (DynamicObject purListF7Col : purListF7Cols) {
            String material = purListF7Col.getString("material");
            // Rows without a material are skipped. The value is parsed with Long.valueOf, so it
            // must be a numeric id string.
            if (null == material) {
                continue;
            }
            matrialIdSet.add(Long.valueOf(material));
            List<Object> purlistList = matrial_purlistIdMap.get(material);
            if (null == purlistList) {
                purlistList = new ArrayList<>();
            }
            purlistList.add(purListF7Col.get("purlist")); // 一种物料可在多行采购清单中存在，所以用list
            matrial_purlistIdMap.put(material, purlistList);
        }

        // 调用接口，传入物料ID，获取物料供应商
        List<Map<String, Long>> dataList = getPmSourceListData(obj, matrialIdSet);

        // 收集有效的供应商id
        List<Object> supIdList = new ArrayList<>(16);
        // Only entries whose supplierId is a Long are collected. If none remain, including when
        // the service call returned an empty list, no component is changed or saved.
        for (Map<String, Long> dataMap : dataList) {
            Object supplierId = dataMap.get("supplierId");
            if (!(supplierId instanceof Long)) {
                continue;
            }
            supIdList.add(supplierId);
        }
        if (supIdList.size() == 0) {
            return;
        }

        DynamicObject itemSupObj;
        String manageType = obj.getString("managetype");
        // Management type "3" rebuilds the item-supplier component, and createItemSupCompData
        // deletes the old one first. Any other type replaces the rows of the invitation component
        // with the collected suppliers; duplicate ids are removed later in createInviteSupEntry.
        if ("3".equals(manageType)) {
            // 生成物料供应商，按物料ID塞入对应采购清单行
            itemSupObj = createItemSupCompData(obj, dataList, matrial_purlistIdMap);
            SaveServiceHelper.save(new DynamicObject[]{itemSupObj});
        } else {
            // 生成项目的邀请供应商分录
            DynamicObject inviteSupObj = getInviteSupData(obj);
            setInviteSupData(obj, inviteSupObj, supIdList);
            SaveServiceHelper.save(new DynamicObject[]{inviteSupObj});
        }
    }

    /**
     * 获取项目的供应商邀请组件数据
     *
     * @param obj
     * @return
     */
    public static DynamicObject getInviteSupData(DynamicObject obj) {
        // The filter from TemplateUtil finds the project's src_supplier_invite component. Only the
        // fields used for invitation rows are loaded.
        QFilter filter = TemplateUtil.getComponentQfilter(String.valueOf(obj.getPkValue()), "src_supplier_invite");
        return BusinessDataServiceHelper.loadSingle("src_supplier_invite",
                "condition,entrysupplier,package,suppliertype,supplier,supname,"
                        + "societycreditcode,linkman,phone,source,isinvite",
                new QFilter[]{filter});
    }

    /**
     * 重新生成邀请供应商分录
     *
     * @param obj
     * @param inviteObj
     * @param supIdList
     */
    public static void setInviteSupData(DynamicObject obj, DynamicObject inviteObj, List<Object> supIdList) {
        // 1、清空原分录
        DynamicObjectCollection inviteObjRows = inviteObj.getDynamicObjectCollection("entrysupplier");
        // A null entry collection is logged and left alone. Otherwise all existing rows are
        // cleared before new ones are appended, so the call replaces the rows instead of merging
        // them.
        if (inviteObjRows == null) {
            log.info("setInviteSupData 邀请供应商分录为空。");
            return;
        }
        if (inviteObjRows.size() > 0) {
            inviteObjRows.clear();
        }

        // 2、根据id获取对应的供应商
        createInviteSupEntry(obj, inviteObj, inviteObjRows, supIdList);
    }

    /**
     * 生成邀请供应商分录
     *
     * @param obj             项目数据
     * @param inviteObj       供应商邀请组件数据
     * @param inviteObjRows   供应商邀请组件分录数据
     * @param supIdList       供应商id
     */
    public static void createInviteSupEntry(DynamicObject obj, DynamicObject inviteObj,
            DynamicObjectCollection inviteObjRows, List<Object> supIdList) {
        // A new bd_supplier object is created only to supply the entity type for the bulk load by
        // id.
        DynamicObject supObj = BusinessDataServiceHelper.newDynamicObject("bd_supplier");
        DynamicObject[] supObjs = BusinessDataServiceHelper.load(
                supIdList.toArray(new Object[0]), (IDataEntityType) supObj.getDataEntityType());
        // The loaded suppliers are keyed by their Long id; the first object wins for each key.
        Map<Long, DynamicObject> supObjMap = Arrays.asList(supObjs)
                .stream()
                .collect(Collectors.groupingBy(e -> e.getLong("id"),
                        Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));
        List<DynamicObject> supObjList = new ArrayList<>(supObjs.length);
        Set<Object> supIdSet = new HashSet<>(supObjs.length);
        // Walks the ids in the caller's order and drops ids with no loaded supplier and repeated
        // ids, so supObjList holds each supplier once. The lookup matches only ids passed as Long,
        // the type of the map's keys.
        for (Object supId : supIdList) {
            if (null != supObjMap.get(supId)
                    && supIdSet.add(supId)) {
                supObjList.add(supObjMap.get(supId));
            }
        }

        // 3、按管理方式生成分录
        String managetype = obj.getString("managetype");
        // Management type "2" adds one row per package and supplier, each tagged with the package
        // id; two packages and three suppliers give six rows. When the project has no packages,
        // the component is saved with its cleared rows and the method returns.
        if ("2".equals(managetype)) {
            // 按每个分包分别生成
            QFilter pkgfilter = new QFilter("project.id", "=", Long.parseLong(obj.getPkValue().toString()));
            DynamicObjectCollection pkgCols = QueryServiceHelper.query("src_packagef7",
                    "id", new QFilter[]{pkgfilter});
            if (pkgCols == null || pkgCols.size() == 0) {
                SaveServiceHelper.save(new DynamicObject[]{inviteObj});
                return;
            }
            for (DynamicObject pkg : pkgCols) {
                for (DynamicObject sup : supObjList) {
                    if (Objects.isNull(inviteObjRows)) {
                        continue;
                    }
                    DynamicObject supEntryObj = inviteObjRows.addNew();
                    supEntryObj.set("package", pkg.getLong("id"));
                    setInviteSupEntry(supEntryObj, sup);
                    // seq follows the running row count, so rows are numbered 1, 2, 3 in insertion
                    // order.
                    supEntryObj.set("seq", inviteObjRows.size());
                }
            }
        } else {
            // Other management types add rows for the suppliers without setting a package.
            Set<String> haveCreateSupSet = new HashSet<>(supObjList.size());
            for (DynamicObject sup : supObjList) {
                DynamicObject supEntryObj = inviteObjRows.addNew();
                if (haveCreateSupSet.add(String.valueOf(sup.getPkValue()))) {
                    setInviteSupEntry(supEntryObj, sup);
                    supEntryObj.set("seq", inviteObjRows.size());
                }
            }
        }
    }

    /**
     * Fills an invitation row for a bd_supplier. Both supplier and supplier_id get the primary
     * key, the name and social credit code are copied, and linkman and phone come from
     * PdsLinkManFacade's contact lookup. The row is marked invited with "1".
     */
    public static void setInviteSupEntry(DynamicObject supEntryObj, DynamicObject supplier) {
        supEntryObj.set("suppliertype", "bd_supplier");
        supEntryObj.set("supplier", supplier.getPkValue());
        supEntryObj.set("supplier_id", supplier.getPkValue());
        supEntryObj.set("supname", supplier.getString("name"));
        supEntryObj.set("societycreditcode", supplier.getString("societycreditcode"));
        Map<String, String> linkMap = PdsLinkManFacade.getSupplierLinkMan(supplier);
        supEntryObj.set("linkman", linkMap.get("linkman"));
        supEntryObj.set("phone", linkMap.get("phone"));
        supEntryObj.set("isinvite", "1"); // 是否邀请
    }

    /**
     * 根据货源清单数据生成物料供应商组件数据
     *
     * @param obj
     * @param dataList
     * @param matrial_purlistIdMap
     */
    public static DynamicObject createItemSupCompData(DynamicObject obj, List<Map<String, Long>> dataList,
            Map<String, List<Object>> matrial_purlistIdMap) {
        // Existing item-supplier components of the project are deleted first, so the object
        // returned here replaces them once the caller saves it.
        deleteItemSupplierData(obj);
        // 生成物料供应商
        DynamicObject itemSupObj = BusinessDataServiceHelper.newDynamicObject("src_itemsupplier");
        // parentid and pentitykey tie the new component to the project bill; entitykey names the
        // component entity itself.
        itemSupObj.set("parentid", obj.getPkValue());
        itemSupObj.set("pentitykey", "src_project");
        itemSupObj.set("entitykey", "src_itemsupplier");
        // 按物料归集供应商
        Map<Long, List<Long>> mat_supMap = new HashMap<>(1);
        // Groups supplier ids by materialId. A new list is put into the map only after a Long
        // supplier is added, so a material whose entries all lack a Long supplier gets no map
        // entry.
        for (Map<String, Long> dataMap : dataList) {
            long matId = dataMap.get("materialId");
            List<Long> supIdList = mat_supMap.get(matId);
            if (null == supIdList) {
                supIdList = new ArrayList<>();
            }
            Object supplierId = dataMap.get("supplierId");
            if (!(supplierId instanceof Long)) {
                continue;
            }
            supIdList.add((Long) supplierId);
            mat_supMap.put(matId, supIdList);
        }
        // 物料供应商分录
        DynamicObjectCollection cols = itemSupObj.getDynamicObjectCollection("entryentity");
        for (Map.Entry<Long, List<Long>> mat_supEntry : mat_supMap.entrySet()) {
            // The map keys are Long, while the purchase-list map is keyed by the material id's
            // string form, so the key is converted first. Materials returned by the service that
            // match no row are skipped.
            String material = String.valueOf(mat_supEntry.getKey());
            List<Object> purlistList = matrial_purlistIdMap.get(material);
            if (null == purlistList) {
                continue;
            }

            // Each purchase-list row of the material gets its own entry, holding the material's
            // full supplier list as multi-basedata rows with fbasedataid set to the supplier id.
            // Example: material 7 on purlists A and B with suppliers 1 and 2 gives two entries,
            // each holding {1, 2}.
            for (Object purlist : purlistList) {
                DynamicObject entry = cols.addNew();
                DynamicObjectCollection supCols = entry.getDynamicObjectCollection("supplier");
                List<Long> supIdList = mat_supEntry.getValue();
                for (long supId : supIdList) {
                    DynamicObject supCol = supCols.addNew();
                    supCol.set("fbasedataid", supId);
                }
                entry.set("purlist", purlist); // 采购清单
                entry.set("supplier", supCols); // 物料供应商
            }
        }

        return itemSupObj;
    }

    public static void deleteItemSupplierData(DynamicObject obj) {
        // Removes the src_itemsupplier components attached to the project under both the
        // src_project and the src_bidpublish bill. Each deletion count is logged per bill, and a
        // fixed marker is logged when nothing was removed.
        String[] entityKeys = new String[]{"src_project",
                "src_bidpublish"};
        StringBuilder logMsg = new StringBuilder();
        for (int i = 0; i < entityKeys.length; i++) {
            QFilter itemSupFilter = TemplateUtil.getComponentQfilter(obj.getPkValue(),
                    entityKeys[i], "src_itemsupplier");
            int delRows = DeleteServiceHelper.delete("src_itemsupplier", itemSupFilter.toArray());
            if (delRows > 0) {
                logMsg.append("###del success->entityKey:")
                        .append(entityKeys[i]).append(",count:")
                        .append(delRows).append('；');
            }
        }
        log.info((logMsg.length() == 0) ? "###del log" : logMsg.toString());
    }

    /**
     * 删除组件物料清单
     *
     * @param obj：项目
     */
    public static void deleteBidMaterial(DynamicObject obj) {
        // 删除组件物料清单
        QFilter qfilter = new QFilter("pentitykey", "not in", Arrays.asList(new String[]{"src_purlist", "src_project"}));
        // Deletes the src_purlistcomptpl rows of this parent whose owner is neither src_purlist
        // nor src_project, so only copies held by other bills are removed. The parent id is
        // compared as a string.
        qfilter.and("parentid", "=", obj.getPkValue().toString());
        DeleteServiceHelper.delete("src_purlistcomptpl", qfilter.toArray());
    }

    /**
     * 调用货源清单服务获取物料的供应商数据
     *
     * @param obj
     * @param matrialIdSet
     * @return key: materialId,supplierId
     */
    public static List<Map<String, Long>> getPmSourceListData(DynamicObject obj, Set<Long> matrialIdSet) {
        // The request holds the purchase org id (0 when the project has none), billdate formatted
        // as yyyy-MM-dd, and the material id set. It is serialised to JSON for the scmc/pm
        // SourceService invokeSourceSupplier call.
        Map<String, Object> params = new HashMap<>(4);
        DynamicObject org = obj.getDynamicObject("org");
        params.put("purchaseOrgId", null == org ? Long.valueOf(0) : org.getPkValue());
        Date billDate = obj.getDate("billdate");
        String dateStr = DateUtil.date2str(billDate, "yyyy-MM-dd");
        params.put("bizDate", dateStr);
        params.put("materialIds", matrialIdSet);
        List<Map<String, Long>> dataList = new ArrayList<>();
        try {
            String jsonStr = JSONUtils.toString(params);
            Object result = DispatchServiceHelper.invokeBizService
                    ("scmc", "pm", "SourceService",
                            "invokeSourceSupplier", new Object[]{jsonStr});
            log.info("获取货源清单数据返回结果：" + result);
            if (null != result) {
                // The reply is parsed as a map. Its data list is used only when success is true;
                // otherwise the message is logged and the empty list stays. An IOException is
                // logged and also leaves the list empty.
                Map<String, Object> resultMap = JSONUtils.cast(result.toString(), Map.class);
                Object success = resultMap.get("success");
                if ((Boolean) success) {
                    dataList = (List<Map<String, Long>>) resultMap.get("data");
                } else {
                    log.info("获取货源清单数据失败：" + resultMap.get("message"));
                }
            }
        } catch (IOException e) {
            log.error(e);
        }
        return dataList;
    }

    /**
     * 获取项目的采购清单F7数据
     *
     * @param projectIds
     */
    private static DynamicObjectCollection getPurlistF7DataByProject(Long[] projectIds) {
        QFilter filter = new QFilter("project", "in", projectIds);
        // Queries every selectable field of src_purlistf7 for the given projects.
        String selectFieldsSb = DynamicObjectUtil.getSelectfields("src_purlistf7", true);
        DynamicObjectCollection cols = QueryServiceHelper.query("src_purlistf7",
                selectFieldsSb, new QFilter[]{filter});
        return cols;
    }

    /**
     * Copies the row's entry status, new flag and descriptive material fields into params under
     * the same keys, with material reduced to its id.
     */
    public static void setPurListEditParams(DynamicObject row, Map<String, Object> params) {
        params.put("entrystatus", row.getString("entrystatus"));
        params.put("isnew", row.getBoolean("isnew"));
        params.put("material", row.getLong("material.id"));
        params.put("materialnane", row.getString("materialnane"));
        params.put("description", row.getString("description"));
        params.put("materialmodel", row.getString("materialmodel"));
        params.put("brand", row.getString("brand"));
        params.put("note", row.getString("note"));
    }

    /**
     * Writes one source row into the TableValueSetter at position index. The map key is the source
     * entry id and is used for both srcentryid and entryid; purlistseq is skipped.
     */
    public static void setCompData(TableValueSetter ts, Map.Entry<String, DynamicObject> entryMap,
            List<String> properties, int index) {
        DynamicObject col = entryMap.getValue();
        String entryId = entryMap.getKey();
        StringBuilder logMsg = new StringBuilder();
        for (String pro : properties) {
            if ("srcentryid".equals(pro)) {
                // 来源分录ID
                ts.set(pro, entryId, index);
                continue;
            }
            // Blank or missing turns on the source row fall back to "1".
            if ("turns".equals(pro)) {
                String turns = col.getString("turns");
                if (null != turns
                        && turns.trim().length() > 0) {
                    ts.set(pro, turns, index); // 轮次
                } else {
                    ts.set(pro, "1", index); // 轮次
                }
                continue;
            }
            if ("purlistseq".equals(pro)) {
                // 不处理采购清单行号
                continue;
            }
            if ("entryid".equals(pro)) {
                // 处理 货源清单分录ID 字段
                ts.set(pro, entryId, index);
                continue;
            }
            // 设置参数之前判断分录是否含有此列数据，没有不塞值
            DynamicProperty property = col.getDynamicObjectType().getProperty(pro);
            // Properties the row's type does not declare are skipped, so one property list can
            // serve rows of different entity types.
            if (null == property) {
                continue;
            }
            try {
                Object proVal = col.get(pro);
                // Reference values are written as their primary key, and plain values as they are.
                if (proVal instanceof DynamicObject) {
                    ts.set(pro, ((DynamicObject) proVal).getPkValue(), index);
                    continue;
                }
                ts.set(pro, proVal, index);
            } catch (Exception e) {
                // Errors are collected instead of thrown, so one bad property does not stop the
                // rest; they are all logged together at the end.
                logMsg.append("###set property exception：")
                        .append(e.getMessage()).append('；');
            }
        }
        log.info((logMsg.length() == 0) ? "###set setCompData:" : logMsg.toString());
    }

    /**
     * 获取寻源项目物料清单上的物料信息
     */
    public static QFilter getBidMaterialFilter(DynamicObject parentObj, String sourceType) {
        // Returns a filter on id over the ids gathered from the project's source. With no source,
        // the set stays empty.
        Set<Object> ids = new HashSet<>(16);
        //根据是否场景物料去获取不同数据
        DynamicObject source = parentObj.getDynamicObject("source");
        if (Objects.nonNull(source)) {
            // For a scene-item source, the scene ids are the project's own scene or, when there is
            // none, the source's scene entries. Those entries are filtered by purtype.number: the
            // direct-purchase values are excluded when sourceType is null, otherwise only the
            // given number is kept, and entries without a purtype are dropped.
            if (source.getBoolean("sceneitem")) {//场景物料
                DynamicObject scene = parentObj.getDynamicObject("scene");
                Set<Object> sceneIds = new HashSet<>(16);
                if (Objects.nonNull(scene)) {//当前场景物料
                    sceneIds.add(scene.getPkValue());
                } else {//寻源申请中所有场景物料
                    DynamicObjectCollection sceneCols = source.getDynamicObjectCollection("entryentity");
                    if (Objects.isNull(sourceType)) {
                        sceneIds = sceneCols.stream()
                                // 过滤直接采购类型数据
                                .filter(col -> !SourceTypeEnums.getValues(SourceTypeEnums.DIRECT_PUR.getValue()).contains(col.getString("purtype.number")))
                                .map(DataEntityBase::getPkValue).collect(Collectors.toSet());
                    } else {
                        sceneIds = sceneCols.stream()
                                .filter(col -> Optional.ofNullable(col.getDynamicObject("purtype"))
                                        .map(type -> Objects.equals(sourceType, type.getString("number")))
                                        .orElse(false))
                                .map(DataEntityBase::getPkValue).collect(Collectors.toSet());
                    }
                }
                QFilter qFilter = new QFilter("entryid", "in", sceneIds);
                // src_decisionitem rows whose entryid is one of those scene ids supply their
                // fbasedataid, aliased as id, for the filter.
                DynamicObjectCollection cols = QueryServiceHelper.query("src_decisionitem", "fbasedataid id", qFilter.toArray());
                ids = cols.stream().map(col -> col.getLong("id")).collect(Collectors.toSet());
            } else {
                //普通物料取物料清单中的物料数据
                DynamicObjectCollection cols = QueryServiceHelper.query("src_demandf7two",
                        "id,source", new QFilter[]{new QFilter("source", "=", source.getPkValue())});
                // For an ordinary source, the ids of the src_demandf7two rows whose source equals
                // this source are used.
                ids = cols.stream().map(col -> col.getLong("id")).collect(Collectors.toSet());
            }
        }
        return new QFilter("id", "in", ids);
    }

    /**
     * 执行扩展插件，设置标的信息字段的显示
     */
    public static void setBidMaterialDisplay(IFormView view) {
        // Runs the plugin registered as SrcDemandPushPurListFieldEnablePlugin with only the view
        // in its context. Nothing happens when no plugin is registered.
        IExtPluginHandler handler = (IExtPluginHandler) ExtPluginFactory.getInstance().getExtPluginInstance("SrcDemandPushPurListFieldEnablePlugin");
        if (null != handler) {
            ExtPluginContext context = new ExtPluginContext();
            context.setView(view);
            handler.process(context);
        }
    }

    /**
     * 获取场景中的物料分类id
     *
     * @param dataEntity :当前单据实体
     * @return {@link Set <Object>}
     */
    public static Set<Object> getCategoryIds(DynamicObject dataEntity) {
        // Collects the primary keys of the scene's category multi-basedata entries and skips
        // entries without a base-data object. No scene gives an empty set.
        Set<Object> categoryIds = new HashSet<>(16);
        DynamicObject sceneObj = dataEntity.getDynamicObject("scene");
        if (null != sceneObj) {
            DynamicObjectCollection categoryCollection = sceneObj.getDynamicObjectCollection("category");
            for (DynamicObject category : categoryCollection) {
                DynamicObject baseDataObj = category.getDynamicObject("fbasedataid");
                if (null != baseDataObj) {
                    Object baseDataId = baseDataObj.getPkValue();
                    categoryIds.add(baseDataId);
                }
            }
        }
        return categoryIds;
    }

    /**
     * 物料字段F7赋值过滤
     *
     * @param iDataModel           : 数据模型
     * @param row                  : 当前行
     * @param formShowParameter    : 当前列表展示参数
     */
    public static void setMaterialFilter(IDataModel iDataModel, int row, ListShowParameter formShowParameter) {
        // When the given entryentity row exists and has a category, the material list is limited
        // to materials whose group.id equals that category. Otherwise the list filter is left
        // untouched.
        Object categoryId = Optional.ofNullable(iDataModel.getEntryRowEntity("entryentity", row))
                                    .map(object -> object.getDynamicObject("category"))
                                    .map(DataEntityBase::getPkValue)
                                    .orElse(null);
        if (Objects.nonNull(categoryId)) {
            formShowParameter.getListFilterParameter().setFilter(new QFilter("group.id", "=", categoryId));
        }
    }

    /**
     * Gathers every supplier id from all item-supplier entries of the project, duplicates
     * included, then rebuilds and saves the invitation component from them. Without an
     * item-supplier component the list is empty, so the invitation rows are just cleared.
     */
    public static void createInviteSupEntryByItemSup(DynamicObject billObj, DynamicObject inviteSupplierEntry) {
        // 获取寻源项目的物料供应商
        List<Object> supIdList = new ArrayList<>();
        DynamicObject itemSupplier = TemplateUtil.getComponentData(billObj.getString("id"), "src_itemsupplier");
        if (null != itemSupplier) {
            DynamicObjectCollection itemSupCols = itemSupplier.getDynamicObjectCollection("entryentity");
            for (DynamicObject itemSupCol : itemSupCols) {
                DynamicObjectCollection supCols = itemSupCol.getDynamicObjectCollection("supplier");
                List<Long> currSupIdList = supCols.stream()
                        .map(supCol -> supCol.getDynamicObject("fbasedataid").getLong("id"))
                        .collect(Collectors.toList());
                supIdList.addAll(currSupIdList);
            }
        }
        setInviteSupData(billObj, inviteSupplierEntry, supIdList);
        SaveServiceHelper.save(new DynamicObject[]{inviteSupplierEntry});
    }

    /**
     * 根据供应商分录数据生成投标供应商
     *
     * @param obj
     * @param objList
     */
    public static void createSupplierObj(DynamicObject entry, DynamicObject obj, List<DynamicObject> objList, Object packageObj, boolean isExistNotifyNode,
            List<String> rowProperties) {
        // Builds one unsaved src_bidopensupplier from an invitation entry and appends it to
        // objList. When rowProperties is null, all properties of the new object are copied from
        // the entry; the explicit sets after the copy override those values.
        DynamicObject bidOpenSupplier = BusinessDataServiceHelper.newDynamicObject("src_bidopensupplier");
        if (null == rowProperties) {
            rowProperties = DynamicObjectUtil.getDynamicAllProperties(bidOpenSupplier);
        }
        PdsCommonUtils.copyDynamicObjectValue(entry, bidOpenSupplier, rowProperties, new HashSet<>(), -1);
        bidOpenSupplier.set("billid", obj.getPkValue());
        bidOpenSupplier.set("package", packageObj);
        bidOpenSupplier.set("suppliertype", entry.getString("suppliertype"));
        // A temporary supplier of type src_supplier_tmp keeps its id in tempsupplierid, which
        // becomes the supplier value here.
        if ("src_supplier_tmp".equals(entry.getString("suppliertype"))) {
            bidOpenSupplier.set("supplier", entry.get("tempsupplierid"));
        } else {
            bidOpenSupplier.set("supplier", entry.get("supplier")); //供应商
        }
        bidOpenSupplier.set("isinvite", entry.get("isinvite")); //邀请
        bidOpenSupplier.set("entryparentid", obj.get("parentid"));
        bidOpenSupplier.set("isdownload", entry.get("isdownload")); //已下载文档
        bidOpenSupplier.set("ispuragent", entry.get("ispuragent")); // 购标代理
        bidOpenSupplier.set("isfeeagent", entry.get("isfeeagent")); // 收费代理
        bidOpenSupplier.set("ispuraptitude", entry.get("ispuraptitude")); // 购买入围资格
        bidOpenSupplier.set("isexemptapt", entry.get("isexemptapt")); // 免入围
        bidOpenSupplier.set("isaptitude", entry.get("isaptitude")); // 是否具有相应资格
        bidOpenSupplier.set("aptitudenote", entry.get("aptitudenote")); // 不具有相应资格说明
        bidOpenSupplier.set("societycreditcode", entry.get("societycreditcode")); // 社会信用码
        // 供应商用户赋值
        DynamicObjectCollection rows = entry.getDynamicObjectCollection("supplieruser");
        if (null != rows
                && rows.size() > 0) {
            MultiBasedataUtils.setMultiBasedataForObject(bidOpenSupplier, rows, "supplieruser");
        }

        // isconfirm becomes true when the flow needs no invitation and the project has no notify
        // node. The quick-purchase source class sets it as well, and also marks the supplier as
        // tendering and not abandoned.
        DynamicObject srcType = obj.getDynamicObject("srctype");
        if (Objects.nonNull(srcType)) {
            boolean isNeedInvite = srcType.getBoolean("isneedinvite"); //是否需要邀请
            if (!isNeedInvite && !isExistNotifyNode) {
                // 无需邀请且不存在通知节点时直接确认
                bidOpenSupplier.set("isconfirm", Boolean.TRUE);
            }
        }
        // 快速采购流程直接确认
        DynamicObject sourceObj = obj.getDynamicObject("sourceclass");
        if (null != sourceObj
                && Objects.equals(PdsFlowConfigEnum.QUICK_PUR.getCode(), sourceObj.getString("number"))) {
            bidOpenSupplier.set("isconfirm", Boolean.TRUE); //定标
            bidOpenSupplier.set("isabandon", Boolean.FALSE);
            bidOpenSupplier.set("istender", Boolean.TRUE); //参与投标
        }
        // 联系人、职务、联系方式、所在地址、Email 从分录拿
        bidOpenSupplier.set("linkman", entry.getString("linkman"));
        bidOpenSupplier.set("duty", entry.getString("duty"));
        bidOpenSupplier.set("phone", entry.getString("phone"));
        bidOpenSupplier.set("address", entry.getString("address"));
        bidOpenSupplier.set("email", entry.getString("email"));
        // fseq is the list size before the add, plus one, so a list that starts empty numbers its
        // rows 1, 2, 3.
        bidOpenSupplier.set("fseq", objList.size() + 1);
        objList.add(bidOpenSupplier);
    }

    /**
     * 根据受邀供应商分录生成投标供应商
     *
     * @param projectObj
     * @param entryCols
     * @param objList
     */
    public static void createTenderSupEntry(DynamicObject projectObj, DynamicObjectCollection entryCols, List<DynamicObject> objList) {
        log.info("###SrcPurListUtil createTenderSupEntry size: " + entryCols.size());
        // The set from SupplierUtil seeds the duplicate check. A row is created below only when
        // add succeeds, so a package_supplier key already in the set, or seen earlier in this
        // call, is not created again.
        Set<String> package_supplierSet = SupplierUtil.getPackageId_SupplierIdSet(
                SrmCommonUtil.getPkValue(projectObj), 0L, 0L, "src_bidopensupplier");
        // The notify-node check is done once and passed to every createSupplierObj call.
        boolean isExistNotifyNode = PdsFlowConfigUtils.existsSpecificNode(projectObj, PdsBizNodeEnums.NOTIFY.getValue());
        List<String> rowProperties = null;
        for (DynamicObject entry : entryCols) {
            boolean isinvite = entry.getBoolean("isinvite");
            if (!isinvite) {
                continue;
            }
            // The supplier id falls back from supplier.id to the raw supplier value and then to
            // tempsupplierid, taking the first non-zero one.
            long supplierId = entry.getLong("supplier.id");
            if (supplierId == 0) {
                supplierId = entry.getLong("supplier");
            }
            if (supplierId == 0) {
                supplierId = entry.getLong("tempsupplierid");
            }
            // Management types other than "1" and "3" use the entry's own package. For "1" and
            // "3", the supplier is added to every package of the project, queried again for each
            // entry. Example: packages 5 and 6 with supplier 9 try the keys "5_9" and "6_9".
            if (!projectObj.getString("managetype").equals("1") && !projectObj.getString("managetype").equals("3")) {
                String key = String.valueOf(entry.getLong("package.id")) + '_'
                        + String.valueOf(supplierId);
                if (package_supplierSet.add(key)) {
                    createSupplierObj(entry, projectObj, objList, entry.get("package"), isExistNotifyNode, rowProperties);
                }
            } else {
                // 为项目下每个分包生成
                DynamicObjectCollection rows = QueryServiceHelper.query("src_packagef7",
                        "id", new QFilter[]{new QFilter("project", "=", projectObj.getPkValue())});
                for (DynamicObject row : rows) {
                    String key = String.valueOf(row.getLong("id")) + '_'
                            + String.valueOf(supplierId);
                    if (package_supplierSet.add(key)) {
                        createSupplierObj(entry, projectObj, objList, row.get("id"), isExistNotifyNode, rowProperties);
                    }
                }
            }
        }
    }

    /**
     * 获取项目下分包名为ByItem的分包id
     * @param projectId
     * @return 包id
     */
    public static long getNoPackageNameId(long projectId){
        // Returns the id of the project's "ByItem" package, or 0 when the project has none.
        QFilter pacakgeFilter = new QFilter("project", "=", projectId);
        pacakgeFilter.and("packagename", "in", "ByItem");
        DynamicObject packageObj = BusinessDataServiceHelper.loadSingle("src_packagef7", "id",
                pacakgeFilter.toArray());
        if(packageObj == null) {
            return 0;
        }
        return SrmCommonUtil.getPkValue(packageObj);
    }

    /**
     * 判断项目下采购清单的状态
     *
     * @param model  model
     * @param status 状态
     * @return boolean  是否处于当前状态
     */
    public static boolean checkPurlistStatus(IDataModel model, String status) {
        // The model's primary key is used as the src_purlist id. The result is true only when that
        // bill exists and its billstatus equals status exactly.
        long projectId = PdsCommonUtils.object2Long(model.getDataEntity().getPkValue());
        DynamicObjectCollection purlistCols = QueryServiceHelper.query("src_purlist", "id,billstatus",
                new QFilter[]{new QFilter("id", "=", projectId)});
        if (purlistCols.size() > 0) {
            String billstatus = purlistCols.get(0).getString("billstatus");
            if (status.equals(billstatus)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断当前组件是否包含采购清单组件
     *
     * @param view  视图
     * @param model 数据模型
     * @return 是否包含采购清单组件
     */
    public static boolean isContainPurlistComp(IFormView view, IDataModel model) {
        // True when at least one component key of the bill's template is in the purchase-list
        // component key set.
        List<String> compKeyList = TemplateUtil.getCompKeyList(model.getDataEntity(true));
        Set<String> purlistCompKey = TemplateUtil.getPurListCompKeySet();
        boolean isIntersected = PdsCommonUtils.getIntersectSet(new HashSet<>(compKeyList), purlistCompKey).size() > 0;
        if (isIntersected) {
            return true;
        }
        return false;
    }

    /**
     * 判断当前组件是否采购清单组件
     *
     * @param view    视图
     * @param model   数据模型
     * @param compKey 组件标识
     * @return 是否采购清单组件
     */
    public static boolean isPurlistComp(IFormView view, IDataModel model, String compKey) {
        // Checks compKey against the purchase-list component key set from TemplateUtil.
        Set<String> purlistCompKey = TemplateUtil.getPurListCompKeySet();
        if (purlistCompKey.contains(compKey)) {
            return true;
        }
        return false;
    }

    /**
     * 判断是否快速采购流程
     *
     * @param projectObj
     * @return
     */
    public static boolean isQuickBuildPurListData(DynamicObject projectObj) {
        // Returns false for null, and for a project whose sourceclass.number is not the
        // quick-purchase code.
        if (null == projectObj) {
            return false;
        }
        if (!Objects.equals(PdsFlowConfigEnum.QUICK_PUR.getCode(), projectObj.getString("sourceclass.number"))) {
            return false;
        }
        if (Objects.equals("2", projectObj.getString("srctype.tendertype"))) {
        }
        return true;
    }

    /**
     * 快速采购：按供应商及分包生成采购清单组件数据
     *
     * @param projectObj
     */
    public static boolean quickBuildPurListData(DynamicObject projectObj, boolean isAddPurlist) {
        boolean isChanged = false;
        // Each supplier string has the form packageId|supplierId|supplierName|supplierType, as
        // buildData splits it and deleteAbandonRows builds it. When isAddPurlist is false,
        // deleteAbandonRows runs and removes from the list every pair that already has rows. When
        // it is true, the || skips that call, and buildData's own key check prevents duplicates.
        long projectId = SrmCommonUtil.getPkValue(projectObj);

        // 获取供应商、分包信息
        List<String> supObjList = SrcQuickPurUtil.getTenderBillF7SupplierAndPackage(projectId);

        // 删除已不在供应商列表中的采购清单行
        isChanged = isAddPurlist || deleteAbandonRows(projectId, supObjList);
        // A null or empty supplier list ends here. The result tells whether rows were deleted or
        // isAddPurlist was set.
        if (null == supObjList
                || supObjList.size() == 0) {
            return isChanged;
        }
        // 获取采购清单组件
        DynamicObject purListObj = BusinessDataServiceHelper.loadSingle(projectId, "src_purlist");
        // The src_purlist bill with the project's id lists, through its template entries, the
        // components to fill.
        List<String> compKeys = TemplateUtil.getCompKeyListByTplEntry(purListObj);
        for (String compKey : compKeys) {
            if (CollectionUtils.isEmpty(supObjList)) {
                continue;
            }
            // The item-supplier map is read again for each component. It is empty unless the
            // management type is "3", in which case it limits the suppliers allowed for each
            // purchase-list row.
            Map<Long, Set<Long>> itemSupMap = getItemSupplierMap(projectObj);
            // 获取采购清单组件数据
            DynamicObject purListCompObj = TemplateUtil.getComponentData(String.valueOf(projectId), compKey);
            // The rows of the component stored for the project are the templates to clone; a
            // component without rows is skipped.
            DynamicObjectCollection purListRows = purListCompObj.getDynamicObjectCollection("entryentity");
            if (null == purListRows
                    || purListRows.size() == 0) {
                continue;
            }

            // buildData writes into the component data of the project's own entity type, which is
            // created if absent.
            boolean isChanged2 = buildData(projectId, projectObj.getDataEntityType().getName(), compKey, purListRows, supObjList, itemSupMap);
            isChanged = isChanged || isChanged2;
        }

        return isChanged;
    }

    public static boolean quickBuildPurListData(DynamicObject projectObj) {
        return quickBuildPurListData(projectObj, false);
    }

    /**
     * Clones each template row for each supplier string whose package equals the row's package.id.
     * When itemSupMap is not empty, the supplier must also be listed for that row's id. Pairs
     * already in the target, or added earlier in this call, are skipped, and the component is
     * saved only if a row was added.
     */
    private static boolean buildData(long projectId, String entityKey, String compKey, DynamicObjectCollection purListRows,
            List<String> supObjList, Map<Long, Set<Long>> itemSupMap) {
        boolean isChanged = false;
        DynamicObject compObj = ComponentUtils.getOrCreateCompData(entityKey, projectId, compKey);
        DynamicObjectCollection newRows = compObj.getDynamicObjectCollection("entryentity");

        // Keys take the form purlistId_supplierId from the rows already in the target. New pairs
        // are checked using the template row's id and the supplier part of the string, in the same
        // underscore form.
        Set<String> purSupIdSet = newRows
                .stream()
                .map(e -> e.getLong("purlist.id") + "_" + e.getLong("supplier.id"))
                .collect(Collectors.toSet());
        for (DynamicObject purListRow : purListRows) {
            for (String supplierAndPackage : supObjList) {
                long packageId = purListRow.getLong("package.id");
                // Because && binds tighter than ||, a pair is skipped when the package differs, or
                // when a map exists and the row's supplier set lacks the supplier. Example: a row
                // in package 5 with map {row: {9}} keeps "5|9|S|bd_supplier" and skips
                // "6|9|S|bd_supplier".
                String[] arr = supplierAndPackage.split("\\|");
                // 分包不同或供应商不在物料供应商范围内时跳过
                if (packageId != Long.parseLong(arr[0])
                        || itemSupMap.size() > 0
                        && !itemSupMap.getOrDefault(purListRow.getLong("id"), Collections.emptySet()).contains(PdsCommonUtils.object2Long(arr[1]))) {
                    continue;
                }

                // 已存在的采购清单与供应商组合跳过
                if (!purSupIdSet.add(PdsCommonUtils.buildString(new Object[]{purListRow.getLong("id"), "_", arr[1]}))) {
                    continue;
                }

                // The clone takes its supplier id, name and type from the split string, is set to
                // the opened status with bill type "2" and costdetail "0", and is appended to the
                // target rows.
                DynamicObject newCol = (DynamicObject) OrmUtils.clone(purListRow, true, true);
                newCol.set("supplier_id", arr[1]); //供应商
                newCol.set("suppliername", arr[2]); //供应商名称
                newCol.set("suppliertype", arr[3]); //供应商类型
                newCol.set("entrystatus", ProjectStatusEnums.OPENED.getValue()); //开标
                newCol.set("billtype", "2");
                newCol.set("costdetail", "0"); //不需要明细
                newRows.add(newCol);
                isChanged = true;
            }
        }
        if (isChanged) {
            PdsCommonUtils.saveDynamicObjects(compObj);
        }
        return isChanged;
    }

    private static boolean deleteAbandonRows(long projectId, List<String> supObjList) {
        boolean isChanged = false;
        // Loads the project's purchase-list rows that have a supplier and groups them by
        // package.id|supplier.id|supplier.name|suppliertype, the same form as the strings in
        // supObjList.
        QFilter qfilters = new QFilter("project", "=", projectId);
        qfilters.and("supplier", ">", 0L);
        String selectFields = "id, package, suppliertype, supplier";
        DynamicObject[] rows = BusinessDataServiceHelper.load("src_purlistf7", selectFields, qfilters.toArray());
        Map<String, List<DynamicObject>> groupMap = Arrays.asList(rows)
                .stream()
                .collect(Collectors.groupingBy(col -> col.getLong("package.id")
                        + "|" + col.getString("supplier.id")
                        + "|" + col.getString("supplier.name")
                        + "|" + col.getString("suppliertype")));
        Set<Long> deleteIds = new HashSet<>();
        for (Map.Entry<String, List<DynamicObject>> entry : groupMap.entrySet()) {
            // A group whose key is in supObjList is kept, and its key is removed from the list;
            // the rows of any other group are deleted. Example: groups "5|9|S|t" and "6|4|R|t"
            // against the list ["5|9|S|t"] delete the second group's rows and leave the list
            // empty.
            if (!supObjList.remove(entry.getKey())) {
                deleteIds.addAll(entry.getValue().stream().map(row -> row.getLong("id")).collect(Collectors.toSet()));
            }
        }
        if (!CollectionUtils.isEmpty(deleteIds)) {
            QFilter deleteFilter = new QFilter("id", "in", deleteIds);
            DeleteServiceHelper.delete("src_purlistf7", deleteFilter.toArray());
            isChanged = true;
        }
        return isChanged;
    }

    /**
     * Returns one bill's purchase-list component data, keyed by component key. The map is empty
     * when the bill does not exist, has no template components, or has no purchase-list
     * components.
     */
    public static Map<String, DynamicObject> getPurlistCompDataMap(String entityName, long pkId) {
        Map<String, DynamicObject> compMap = new HashMap<>(1);
        // 单据存在时才加载组件数据
        if (QueryServiceHelper.exists(entityName, pkId)) {
            DynamicObject billObj = BusinessDataServiceHelper.loadSingle(pkId, entityName);
            List<String> compKeyList = TemplateUtil.getCompKeyListByTplEntry(billObj);
            Set<String> purlistCompKeyList = TemplateUtil.getPurListCompKeySet();
            if (compKeyList != null && compKeyList.size() > 0) {
                for (String compKey : compKeyList) {
                    if (!purlistCompKeyList.contains(compKey)) {
                        continue;
                    }
                    DynamicObject compObj = TemplateUtil.getComponentData(billObj.getPkValue(), entityName, compKey);
                    if (null != compObj) {
                        compMap.put(compKey, compObj);
                    }
                }
            }
        }
        return compMap;
    }

    public static Map<String, DynamicObject> getPurlistAllEntryMap(long projectId) {
        // Tries src_purlist, then src_project, src_biddoc and src_bidpublish with the same id, and
        // stops at the first bill that yields any purchase-list component.
        Map<String, DynamicObject> purlistMap = new HashMap<>(16);
        // 依次按单据取采购清单组件数据，取到即止
        Map<String, DynamicObject> compMap = getPurlistCompDataMap("src_purlist", projectId);
        if (null == compMap || compMap.size() == 0) {
            compMap = getPurlistCompDataMap("src_project", projectId);
        }
        if (null == compMap || compMap.size() == 0) {
            compMap = getPurlistCompDataMap("src_biddoc", projectId);
        }
        if (null == compMap || compMap.size() == 0) {
            compMap = getPurlistCompDataMap("src_bidpublish", projectId);
        }
        for (Map.Entry<String, DynamicObject> entry : compMap.entrySet()) {
            if (null == entry) {
                continue;
            }
            DynamicObjectCollection rows = entry.getValue().getDynamicObjectCollection("entryentity");
            if (rows == null || rows.size() == 0) {
                continue;
            }

            // Rows without a purchase list are dropped, and the first row per purlist.id is kept.
            // Across components, putAll lets a later component replace an earlier one for the same
            // id, and HashMap iteration order decides which is later.
            Map<String, DynamicObject> entryMap = rows.stream()
                    .filter(e -> e.getLong("purlist.id") > 0)
                    .collect(Collectors.groupingBy(e -> e.getString("purlist.id"),
                            Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));
            purlistMap.putAll(entryMap);
        }
        return purlistMap;
    }

    /**
     * 返回有效包id
     *
     * @param projectId
     * @return
     */
    public static Set<Long> getValidPackageIds(long projectId) {
        // Returns the package ids of the project's rows that have a supplier and are not in the
        // to-quote, invalid, discarded or terminated status. When none match, the result is an
        // empty immutable set.
        QFilter qfilters = getValidPackageFilter(projectId);
        DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7",
                "package.id", qfilters.toArray());
        if (rows == null || rows.size() == 0) {
            return Collections.emptySet();
        }
        return rows.stream().map(row -> row.getLong("package.id")).collect(Collectors.toSet());
    }

    /**
     * The same conditions are exposed as a filter so that other queries can reuse them.
     */
    public static QFilter getValidPackageFilter(long projectId) {
        QFilter qfilters = new QFilter("project", "=", projectId);
        qfilters.and("supplier", ">", 0);
        qfilters.and("entrystatus", "not in", PdsCommonUtils.buildSet(new String[]{ProjectStatusEnums.TOQUOTE.getValue(),
                ProjectStatusEnums.INVALID.getValue(), ProjectStatusEnums.DISCARDED.getValue(),
                ProjectStatusEnums.TERMINATED.getValue()}));
        return qfilters;
    }

    /**
     * 返回不是无效、已废止、终止的分包标识
     *
     * @param projectId
     * @return
     */
    public static Set<Long> getNotInvalidPackageIds(long projectId) {
        // Works like getValidPackageIds, but without the supplier condition and without excluding
        // the to-quote status.
        QFilter qfilters = new QFilter("project", "=", projectId);
        qfilters.and("entrystatus", "not in", PdsCommonUtils.buildSet(new String[]{ProjectStatusEnums.INVALID.getValue(),
                ProjectStatusEnums.DISCARDED.getValue(), ProjectStatusEnums.TERMINATED.getValue()}));
        DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7",
                "package.id", qfilters.toArray());
        if (rows == null || rows.size() == 0) {
            return Collections.emptySet();
        }
        return rows.stream().map(row -> row.getLong("package.id")).collect(Collectors.toSet());
    }

    /**
     * 物料供应商分录数据
     *
     * @param projectObj
     * @return
     */
    public static Map<Long, Set<Long>> getItemSupplierMap(DynamicObject projectObj) {
        // Only management type "3" projects have a map. Otherwise, or without an item-supplier
        // component, the map is empty, which buildData treats as no supplier restriction.
        Map<Long, Set<Long>> itemSupMap = new HashMap<>(32);
        if (!"3".equals(projectObj.getString("managetype"))) {
            return itemSupMap;
        }
        DynamicObject itemSupObj = TemplateUtil.getCompData(projectObj, "src_itemsupplier");
        if (null == itemSupObj) {
            return itemSupMap;
        }
        DynamicObjectCollection rows = itemSupObj.getDynamicObjectCollection("entryentity");
        // The map is keyed by purlist.id, and a later entry for the same purchase list replaces an
        // earlier one.
        for (DynamicObject row : rows) {
            itemSupMap.put(row.getLong("purlist.id"),
                    MultiBasedataUtils.getBasedataIdSet(row, "supplier"));
        }
        return itemSupMap;
    }

    /**
     * 采购清单行的编辑，处理过程
     * @param view 视图
     * @param rowIndex 行index
     * @param fieldKey 列key
     * @param args 属性变化入参
     */
    public static void purlistEntryEditHandle(IFormView view, int rowIndex, String fieldKey, PropertyChangedArgs args) {
        // Puts the view, the edited entryentity row and its index, the field key as the operation
        // key, and the change event into one context. Then runs the plugins registered under
        // SrcPurlistEntryEditHandler's simple class name.
        ExtPluginContext context = new ExtPluginContext();
        context.setView(view);
        context.setSourceRow(view.getModel().getEntryRowEntity("entryentity", rowIndex));
        context.setIndex(rowIndex);
        context.setOperationKey(fieldKey);
        context.setPropertyChangeArgs(args);
        ExtPluginFactory.executeExtplugin(SrcPurlistEntryEditHandler.class.getSimpleName(), context, true);
    }

}
