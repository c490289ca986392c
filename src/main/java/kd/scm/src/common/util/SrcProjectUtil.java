/*
 * Sets up and maintains sourcing project bills and drives a few of their form behaviours. A
 * project is either rebuilt from its flow configuration (initProjectById copies the configured
 * main nodes, sub nodes and component template rows onto the bill) or created through
 * createNewBillId, which reuses a matching staged draft of the current user or builds a new one.
 * Both paths fill defaults, then call createExtObj and initAllExtObjs, which create companion
 * records keyed by the project's primary key, so the project must already have that key. The
 * remaining static methods read flow state, adjust field visibility and defaults on a form, or
 * open the current node's bill.
 */
package kd.scm.src.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.BidOpenStatusEnums;
import kd.scm.pds.common.enums.PdsFlowConfigEnum;
import kd.scm.pds.common.enums.ProcessStatusEnums;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SrcCurrencyUtil;
import kd.scm.pds.common.util.SrcTypeUtil;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.copycompdata.SrcProjectCopyService;
import kd.scm.src.common.enums.SrcBizStatusEnum;
import kd.scm.src.common.enums.SrcProjectEnum;
import kd.scm.src.common.extplugin.project.SrProjectManagetypeHandler;
import kd.sdk.annotation.SdkPublic;

/**
 * Stateless static helpers. Every persisting method saves immediately through SaveServiceHelper
 * rather than leaving changes for the caller to save.
 */
@SdkPublic
public class SrcProjectUtil {

    /**
     * 根据招标项目id，初始化各模块数据
     *
     * @param projectId
     */
    public static void initProjectById(long projectId) {


        // Loads the full src_project bill so the overload below can rebuild its entries, defaults
        // and extension records and save it in one pass.
        DynamicObject billObj = BusinessDataServiceHelper.loadSingle(projectId, "src_project");

        initProjectById(billObj);

    }

    /**
     * 根据招标项目id，初始化各模块数据
     *
     * @param billObj
     */
    public static void initProjectById(DynamicObject billObj) {

        String billNo = billObj.getString("billno");
        // A number is generated only when the current one is blank after trimming, so an existing
        // bill number is kept when a project is re-initialised.
        if (billNo.trim().length() == 0) {
            PdsCommonUtils.setBillNo("src_project", billObj);
        }

        //复制采购类型子节点相关内容到单据体
        createEntryData(billObj);

        // Runs before the project save below, so it relies on billObj already carrying its primary
        // key, as it does when loaded by id.
        createExtObj(billObj);

        // 初始化各模块extobj
        SrcProjectUtil.initAllExtObjs(billObj);

        // Applied after the entries are rebuilt, so bizstatus ends up as processing whatever the
        // flow copy set.
        setDefaultVal(billObj);

        // This save persists the rebuilt entries, the defaults and any new number. The extension
        // records were already saved inside their own helpers.
        SaveServiceHelper.save(new DynamicObject[]{billObj});
    }


    /**
     * 设置默认值
     * @param billObj
     */
    public static void setDefaultVal(DynamicObject billObj) {

        // Normalises any version of 1 or less to 1, so 0 or a negative value becomes 1 while 3
        // stays 3.
        if (billObj.getInt("version") <= 1) {
            billObj.set("version", 1);
        }
        //业务状态：进行中
        billObj.set("bizstatus", ProcessStatusEnums.PROCESSING.getValue());
    }

    /**
     * 复制采购类型子节点相关内容到单据体
     *
     * @param billObj
     */
    public static void createEntryData(DynamicObject billObj) {


        // Without a flow configuration nothing is copied, and the entries and template rows keep
        // their current contents.
        DynamicObject srcTypeObj = billObj.getDynamicObject("srctype");
        if (null == srcTypeObj) {
            return;
        }
        // The reference is swapped for the object SrcTypeUtil returns for the same key, and all
        // the node data copied below is read from it.
        srcTypeObj = SrcTypeUtil.getSrcTypeObjById(srcTypeObj.getPkValue());

        //业务类型
        billObj.set("sourceclass", srcTypeObj.get("sourceclass"));
        // The flow's management type is only a fallback. A value already on the bill is kept.
        if (StringUtils.isEmpty(billObj.getString("managetype"))) {
            //管理类型为空时，默认为采购类型中对应的管理类型
            billObj.set("managetype", srcTypeObj.get("managetype"));
        }

        // The first node's template becomes the bill's template, so the configuration must have at
        // least one node. get(0) on an empty collection throws.
        DynamicObjectCollection entryNodeCols = srcTypeObj.getDynamicObjectCollection("entrynode");

        //首节点模板
        billObj.set("template", ((DynamicObject) entryNodeCols.get(0)).getLong("template.id"));

        int entryNodeSize = entryNodeCols.size();
        int i = 0;
        DynamicObjectCollection entryFlowCols = billObj.getDynamicObjectCollection("entrymainflow");

        // Clearing first makes the rebuild repeatable: running it twice yields the same rows
        // instead of appending a second copy.
        entryFlowCols.clear();

        // Each configuration node i becomes main flow row i with its own sub rows, so node order
        // is preserved.
        for (; i < entryNodeSize; ++i) {

            DynamicObject entryNodeCol = (DynamicObject) entryNodeCols.get(i);

            DynamicObject newEntry = entryFlowCols.addNew();

            setEntryVal(newEntry, entryNodeCol);

            DynamicObjectCollection subEntryCols = entryNodeCol.getDynamicObjectCollection("subentrynode");

            createSubEntryData(newEntry, subEntryCols);

        }
        // Renumbers seq on the freshly added main flow rows.
        DynamicObjectUtil.setBillEntrySeq(billObj, "entrymainflow");

        // Template ids come from the same configuration, so the tplentry rows below always match
        // the flow just copied.
        List<Object> templateIDList = getTemplateIDBySrcType(srcTypeObj);

        // The empty object is created only to get the pds_tplconfig entity type for the batch
        // load.
        DynamicObject tplObj = BusinessDataServiceHelper.newDynamicObject("pds_tplconfig");
        Object[] objs = BusinessDataServiceHelper.load(templateIDList.toArray(new Object[0]), tplObj.getDataEntityType());

        DynamicObjectCollection tplEntryCols = billObj.getDynamicObjectCollection("tplentry");
        tplEntryCols.clear();

        // Every compentry row of every loaded template becomes one tplentry row. For example, two
        // templates with 3 and 2 component rows give 5 rows, each tagged with its template's key.
        for (Object obj : objs) {
            DynamicObject compTpl = (DynamicObject) obj;
            DynamicObjectCollection compEntryCols = compTpl.getDynamicObjectCollection("compentry");
            for (DynamicObject col : compEntryCols) {
                DynamicObject tplEntry = tplEntryCols.addNew();
                tplEntry.set("tmp_template", compTpl.getPkValue());
                String bizObj = col.getString("bizobject");
                // bizobject and component are copied only when present, so those columns stay at
                // their defaults for rows without them.
                if (null != bizObj) {
                    tplEntry.set("tmp_bizobject", bizObj);
                }
                DynamicObject component = col.getDynamicObject("component");
                if (null != component) {
                    tplEntry.set("tmp_component", component.getPkValue());
                }
            }
        }
        // Sequence numbers are set after all template rows are appended.
        DynamicObjectUtil.setBillEntrySeq(billObj, "tplentry");
    }

    /**
     * Copies one configuration node onto a new main flow row. biznode and template are stored by
     * primary key and only when set, while the four plain fields are copied as they are, nulls
     * included.
     */
    private static void setEntryVal(DynamicObject newEntry, DynamicObject col) {

        DynamicObject bizNodeObj = col.getDynamicObject("biznode");
        //业务对象限制
        if (null != bizNodeObj) {
            newEntry.set("biznode", bizNodeObj.getPkValue());
        }
        DynamicObject template = col.getDynamicObject("template");
        //模板限制
        if (null != template) {
            newEntry.set("comptemplate", col.getDynamicObject("template").getPkValue());
        }
        newEntry.set("isflowchart", col.get("isflowchart"));
        newEntry.set("bizobject", col.get("bizobject"));
        newEntry.set("extobject", col.get("extobject"));
        newEntry.set("nodename", col.get("nodename"));

    }

    /**
     * Fills the sub flow of a freshly added main row, one row per configuration sub node. No clear
     * is needed because the parent row is new.
     */
    private static void createSubEntryData(DynamicObject newEntry, DynamicObjectCollection cols) {

        DynamicObjectCollection subCols = newEntry.getDynamicObjectCollection("entrysubflow");
        for (DynamicObject col : cols) {

            DynamicObject newSubEntry = subCols.addNew();

            // As in setEntryVal, references are stored by primary key and skipped when absent.
            DynamicObject bizNodeObj = col.getDynamicObject("subbiznode");
            //子业务对象限制
            if (null != bizNodeObj) {
                newSubEntry.set("subbiznode", bizNodeObj.getPkValue());
            }
            DynamicObject template = col.getDynamicObject("subtemplate");
            //子模板限制
            if (null != template) {
                newSubEntry.set("subcomptemplate", template.getPkValue());
            }
            newSubEntry.set("subisaudit", col.get("subisaudit"));
            newSubEntry.set("subisflowchart", col.get("subisflowchart"));
            newSubEntry.set("subbizobject", col.get("subbizobject"));
            newSubEntry.set("subextobject", col.get("subextobject"));
            newSubEntry.set("subnodename", col.get("subnodename"));

        }
    }

    /**
     * 获取该流程配置关联的所有模板ID
     *
     * @param srcTypeObj
     * @return
     */
    public static List<Object> getTemplateIDBySrcType(DynamicObject srcTypeObj) {

        // Walks the nodes in order, adding each node's template and then its sub templates. Nulls
        // are skipped. For example, node 1 with template T1 and subs (T2, none) followed by node 2
        // with no template and sub T3 gives [T1, T2, T3].
        DynamicObjectCollection entryNodeCols = srcTypeObj.getDynamicObjectCollection("entrynode");

        int entryNodeSize = entryNodeCols.size();
        int i = 0;

        List<Object> templateIDList = new ArrayList<Object>();
        for (; i < entryNodeSize; ++i) {
            DynamicObject entryNodeCol = (DynamicObject) entryNodeCols.get(i);

            DynamicObject template = entryNodeCol.getDynamicObject("template");
            if (null != template) {
                templateIDList.add(template.getPkValue());
            }

            DynamicObjectCollection subEntryCols = entryNodeCol.getDynamicObjectCollection("subentrynode");

            for (DynamicObject col : subEntryCols) {

                DynamicObject subTemplate = col.getDynamicObject("subtemplate");
                if (null != subTemplate) {
                    templateIDList.add(subTemplate.getPkValue());
                }
            }

        }
        return templateIDList;
    }

    /*
     * 创建招投标项目新单据
     */
    public static long createNewBillId(String objectName, String sourceType, long srctypeId) {
        // Defaults to numbering the bill with its coding rule.
        return createNewBillId(objectName, sourceType, srctypeId, true);
    }

    /*
     * 创建招投标项目新单据
     */
    public static long createNewBillId(String objectName, String sourceType, long srctypeId, boolean isRuleNumber) {
        // Looks for a reusable draft created by the current user: placeholder name "temp", staging
        // status, processing, no source bill and no flow yet.
        QFilter qFilter = ExtFilterUtils.getStringFilter("bidname", "temp");
        qFilter.and("creator", "=", RequestContext.get().getCurrUserId());
        qFilter.and("billstatus", "=", SrcProjectEnum.STAGING.getCode());
        qFilter.and("bizstatus", "=", ProcessStatusEnums.PROCESSING.getValue());
        qFilter.and(ExtFilterUtils.getStringFilter("srcbillid", ""));
        qFilter.and("srctype", "=", 0L);
        // Pre-project drafts are only reused for the pre-project entity.
        if ("src_preproject".equals(objectName)) {
            qFilter.and("ispreproject", "=", true);
        }
        // A null source type adds no condition, so a draft of any source type can be reused.
        setSourceTypeFilter(qFilter, sourceType);
        String selectFields = DynamicObjectUtil.getSelectfields(objectName, true);
        DynamicObject billObj = BusinessDataServiceHelper.loadSingle(objectName, selectFields, new QFilter[]{qFilter});
        // Reuse branch: refreshes dates and modifier, resets the version, and re-derives open
        // status, source type and flow. The draft already has a key, so its extension records are
        // created before the single save, and the method returns here.
        if (billObj != null) {
            billObj.set("billdate", TimeServiceHelper.now());
            billObj.set("createtime", TimeServiceHelper.now());
            billObj.set("modifier", RequestContext.get().getCurrUserId());

            billObj.set("version", 1);
            billObj.set("projectcreator", billObj.getDynamicObject("creator"));
            setDefaultOpenStatus(billObj, sourceType);
            // Must run before setDefaultSourceFlow, because that method reads sourcetype from the
            // bill to choose a flow.
            setDefaultValueSourceType(sourceType, billObj);
            setDefaultSourceFlow(billObj, srctypeId);
            createExtObj(billObj);
            // 初始化各模块extobj
            initAllExtObjs(billObj);
            if (isRuleNumber) {
                PdsCommonUtils.setBillNo(objectName, billObj);
            }
            SaveServiceHelper.save(new DynamicObject[]{billObj});
            return PdsCommonUtils.object2Long(billObj.getPkValue());
        } else {
            // New-bill branch: the placeholder name "temp" is the same value the reuse filter
            // above searches for.
            billObj = BusinessDataServiceHelper.newDynamicObject(objectName);
            Date now = TimeServiceHelper.now();

            billObj.set("bidname", "temp");
            billObj.set("billdate", now);

            long userId = RequestContext.get().getCurrUserId();
            billObj.set("creator", userId);
            billObj.set("modifier_id", userId);
            billObj.set("creator_id", userId);
            billObj.set("createtime", now);
            billObj.set("projectcreator_id", userId);

            //单据状态 默认“暂存”
            billObj.set("billstatus", "A");
            //业务状态
            billObj.set("bizstatus", "B");
            billObj.set("version", 1);

            if ("src_preproject".equals(objectName)) {
                billObj.set("ispreproject", "1");
            }
            setDefaultValueSourceType(sourceType, billObj);
            setDefaultSourceFlow(billObj, srctypeId);
            setDefaultOpenStatus(billObj, sourceType);
        }
        // Numbering happens before the first save so the bill is stored with its number.
        if (isRuleNumber) {
            PdsCommonUtils.setBillNo(objectName, billObj);
        }
        // The key read after this save is what createExtObj and initAllExtObjs use as the id of
        // the companion records.
        SaveServiceHelper.save(new DynamicObject[]{billObj});
        //未指定流程时，保存后清空项目名称
        if (srctypeId == 0) {
            billObj.set("bidname", "");
            // The first save stored the placeholder name, so clearing it needs a second save.
            SaveServiceHelper.save(new DynamicObject[]{billObj});
        }
        createExtObj(billObj);
        // 初始化各模块extobj
        initAllExtObjs(billObj);
        long billId = PdsCommonUtils.object2Long(billObj.getPkValue());

        // A non-positive key is reported as 0. For example, -1 becomes 0, so callers can treat 0
        // as no bill.
        return billId > 0 ? billId : 0;
    }

    /**
     * 创建招投标项目扩展单据数据
     */
    public static void createExtObj(DynamicObject billObj) {
        // Does nothing unless the app parameter isenableextnode is true. A null or false parameter
        // skips the extension bill entirely.
        Object isEnableExtNode = ParamUtil.getParamObj("0DUM2+6E41IA", "isenableextnode");
        if (null != isEnableExtNode && (Boolean) isEnableExtNode) {
            DynamicObject extBillObj = null;
            // When the extension bill already exists, every property the helper lists for the
            // project is copied onto it, except template and the modifier and audit fields. A
            // property that fails to copy is only logged, so one mismatched field does not stop
            // the rest.
            boolean exists = QueryServiceHelper.exists("src_bidbillcomptpl_ext", billObj.getPkValue());
            if (exists) {
                Map<String, List<String>> proMap = DynamicObjectUtil.getDifferDynamicProperties(billObj);
                List<String> proList = proMap.get("allProList");
                extBillObj = BusinessDataServiceHelper.loadSingle(billObj.getPkValue(), "src_bidbillcomptpl_ext");
                proList.remove("template");
                proList.remove("modifier");
                proList.remove("modifytime");
                proList.remove("auditor");
                proList.remove("auditdate");
                for (String property : proList) {
                    try {
                        Object objValue = billObj.get(property);
                        extBillObj.set(property, objValue);
                    } catch (Exception e) {
                        BizLog.log("###createExtObj setVal exception:" + e.getMessage());
                    }
                }
            } else {
                // A new extension bill gets no copied properties, only the key and statuses set
                // below.
                extBillObj = BusinessDataServiceHelper.newDynamicObject("src_bidbillcomptpl_ext");
            }
            // The extension bill shares the project's key, and its statuses are reset to saved and
            // "B" on every call.
            extBillObj.set("id", billObj.getPkValue());
            extBillObj.set("billstatus", BillStatusEnum.SAVE.getVal());
            extBillObj.set("bizstatus", "B");
            SaveServiceHelper.save(new DynamicObject[]{extBillObj});
        }
    }

    /**
     * Form-model variant. A null source type maps to not opened, input price maps to DECISION, and
     * direct, net or internal-sale purchasing maps to OPEN. Anything else is not opened.
     */
    public static void setDefaultOpenStatus(IDataModel model, String sourceType) {
        if (Objects.isNull(sourceType)) {
            model.setValue("openstatus", BidOpenStatusEnums.NOOPEN.getValue());
            return;
        }
        if (SourceTypeEnums.getValues(SourceTypeEnums.INPUT_PRICE.getValue()).contains(sourceType)) {
            model.setValue("openstatus", BidOpenStatusEnums.DECISION.getValue());
        } else if (SourceTypeEnums.getValues(SourceTypeEnums.DIRECT_PUR.getValue(), SourceTypeEnums.NET_PUR.getValue(),
                SourceTypeEnums.INTERNAL_SALE.getValue()).contains(sourceType)) {
            model.setValue("openstatus", BidOpenStatusEnums.OPEN.getValue());
        } else {
            model.setValue("openstatus", BidOpenStatusEnums.NOOPEN.getValue());
        }
    }

    /**
     * Bill-object variant. It maps input price to OPEN, unlike the model variant, which uses
     * DECISION. The other cases match.
     */
    public static void setDefaultOpenStatus(DynamicObject billObj, String sourceType) {
        if (Objects.isNull(sourceType)) {
            billObj.set("openstatus", BidOpenStatusEnums.NOOPEN.getValue());
            return;
        }
        if (SourceTypeEnums.getValues(SourceTypeEnums.INPUT_PRICE.getValue()).contains(sourceType)) {
            billObj.set("openstatus", BidOpenStatusEnums.OPEN.getValue());
        } else if (SourceTypeEnums.getValues(SourceTypeEnums.DIRECT_PUR.getValue(), SourceTypeEnums.NET_PUR.getValue(),
                SourceTypeEnums.INTERNAL_SALE.getValue()).contains(sourceType)) {
            billObj.set("openstatus", BidOpenStatusEnums.OPEN.getValue());
        } else {
            billObj.set("openstatus", BidOpenStatusEnums.NOOPEN.getValue());
        }
    }

    private static void setSourceTypeFilter(QFilter qFilter, String sourceType) {
        if (Objects.nonNull(sourceType)) {
            qFilter.and("sourcetype.number", "=", sourceType);
        }
    }

    /**
     * The source type is resolved from its number through PdsCommonUtils.getSrmExtData. When that
     * finds nothing, sourcetype is left unchanged.
     */
    private static void setDefaultValueSourceType(String sourceType, DynamicObject billObj) {
        if (Objects.nonNull(sourceType)) {
            DynamicObject extObj = PdsCommonUtils.getSrmExtData(sourceType);

            if (Objects.nonNull(extObj)) {
                billObj.set("sourcetype", extObj.get("id"));
            }
        }
    }

    private static void setDefaultSourceFlow(DynamicObject billObj, long srctypeId) {
        // sourcetype may hold a reference object or a raw id, depending on how the bill was
        // filled, so both forms are reduced to a long.
        Object sourcetype = billObj.get("sourcetype");
        long sourcetypeId;
        if (sourcetype instanceof DynamicObject) {
            sourcetypeId = SrmCommonUtil.getPkValue((DynamicObject) sourcetype);
        } else {
            sourcetypeId = billObj.getLong("sourcetype");
        }
        QFilter qFilter = null;
        // An explicit flow id selects that flow regardless of its enable flag. Otherwise only
        // enabled flows of the bill's source type are candidates.
        if (srctypeId > 0) {
            qFilter = new QFilter("id", "=", srctypeId);
        } else {
            qFilter = new QFilter("sourcetype", "=", sourcetypeId);
            qFilter.and(new QFilter("enable", "=", "1"));
        }
        // Sorting by isdefault descending and then by number puts the default flow first. For
        // example, flows F1 and F2, where only F2 is the default, select F2.
        DynamicObjectCollection flowObjs =
                QueryServiceHelper.query("pds_flowconfig", "id,sourceclass,managetype,tieredtype,isneedinvite", qFilter.toArray(),
                        "isdefault desc,number");
        // With no matching flow, srctype and the fields derived from it keep their current values.
        if (flowObjs != null && flowObjs.size() > 0) {
            billObj.set("srctype", ((DynamicObject) flowObjs.get(0)).get("id"));
            billObj.set("sourceclass", ((DynamicObject) flowObjs.get(0)).get("sourceclass"));
            billObj.set("managetype", ((DynamicObject) flowObjs.get(0)).get("managetype"));
            billObj.set("tieredtype", ((DynamicObject) flowObjs.get(0)).get("tieredtype"));
            // The boolean flag is stored as the string "1" or "0".
            if (((DynamicObject) flowObjs.get(0)).getBoolean("isneedinvite")) {
                billObj.set("isneedinvite", "1");
            } else {
                billObj.set("isneedinvite", "0");
            }
        }
    }

    /**
     * 获取不可回退流程对应的业务节点
     *
     * @param project
     * @return
     */
    public static List<DynamicObject> getHandledBizNodes(DynamicObject project) {
        // Collects the business nodes whose flow rows count as handled and so cannot be rolled
        // back. The loop expects every main row to have a biznode, because its id is read without
        // a null check.
        List<DynamicObject> bizNodeList = new ArrayList<>();
        DynamicObjectCollection entryNodeCols = project.getDynamicObjectCollection("entrymainflow");
        int entryNodeSize = entryNodeCols.size();
        for (int i = 0; i < entryNodeSize; ++i) {
            DynamicObject entryNodeCol = (DynamicObject) entryNodeCols.get(i);
            DynamicObject proNode = entryNodeCol.getDynamicObject("biznode");
            // For this fixed node id, the main node counts when its status is C or B. Each sub row
            // is added when its own status is C or when the parent's status is B.
            if ("778748079732982784".equals(proNode.getString("id"))) {
                String bizStatus = entryNodeCol.getString("flowbizstatus");
                if ("C".equals(bizStatus) || "B".equals(bizStatus)) {
                    //该节点不可回退
                    DynamicObject bizNode = entryNodeCol.getDynamicObject("biznode");
                    bizNodeList.add(bizNode);
                }
                DynamicObjectCollection subEntrys = entryNodeCol.getDynamicObjectCollection("entrysubflow");
                int subEntryNodeSize = subEntrys.size();
                for (int j = 0; j < subEntryNodeSize; ++j) {
                    DynamicObject subEntryNodeCol = subEntrys.get(j);
                    String subBizStatus = subEntryNodeCol.getString("subflowbizstatus");
                    if ("C".equals(subBizStatus) || "B".equals(bizStatus)) {
                        //该节点不可回退
                        DynamicObject subBizNode = subEntryNodeCol.getDynamicObject("subbiznode");
                        bizNodeList.add(subBizNode);
                    }
                }
            } else {
                // For every other node, only main and sub rows whose status is C are added.
                String bizStatus = entryNodeCol.getString("flowbizstatus");
                if ("C".equals(bizStatus)) {
                    //该节点不可回退
                    DynamicObject bizNode = entryNodeCol.getDynamicObject("biznode");
                    bizNodeList.add(bizNode);
                }
                DynamicObjectCollection subEntrys = entryNodeCol.getDynamicObjectCollection("entrysubflow");
                int subEntryNodeSize = subEntrys.size();
                for (int j = 0; j < subEntryNodeSize; ++j) {
                    DynamicObject subEntryNodeCol = subEntrys.get(j);
                    String subBizStatus = subEntryNodeCol.getString("subflowbizstatus");
                    if ("C".equals(subBizStatus)) {
                        //该节点不可回退
                        DynamicObject subBizNode = subEntryNodeCol.getDynamicObject("subbiznode");
                        bizNodeList.add(subBizNode);
                    }
                }
            }
        }
        return bizNodeList;
    }


    /**
     * Ensures one record per extension object for the project: 23 fixed names, plus 23
     * extension-node names when that parameter is on. Names already handled are skipped.
     */
    public static void initAllExtObjs(DynamicObject obj) {

        List<String> extObjList = getAllExtObjs();
        List<String> extNodeList = getAllExtNode();
        extObjList.addAll(extNodeList);

        Map<String, String> haveCreatedMap = new HashMap<>(8);

        for (String extObj : extObjList) {


            if (null != haveCreatedMap.get(extObj)) {
                continue;
            }
            haveCreatedMap.putIfAbsent(extObj, extObj);

            // Names listed by SrcBidCompTplUtil.getSpecialHandleExtObjs are keyed by the project's
            // source instead of its id, so they take the separate path.
            Map<String, String> scpecialHandleExtObjMap = SrcBidCompTplUtil.getSpecialHandleExtObjs();

            if (null != scpecialHandleExtObjMap.get(extObj)) {
                initSpecialExtObj(obj, extObj);
                continue;
            }

            // The extension object is loaded with the project's key, so its header shares that
            // key.
            DynamicObject extObjDy = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), extObj);

            DynamicObjectCollection entryCols = extObjDy.getDynamicObjectCollection("entryentity");

            // An empty entry gets one row whose id is the project key, which is saved at once.
            if (entryCols.size() == 0) {
                DynamicObject entry = entryCols.addNew();
                entry.set("id", obj.getPkValue());
                SaveServiceHelper.save(new DynamicObject[]{extObjDy});
            } else {
                // A first row with key 0 is given the project key and saved, except for
                // src_project_a and src_project_t, which are left as loaded here.
                if ((Long) entryCols.get(0).getPkValue() == 0L) {
                    if (!"src_project_a".equals(extObj) && !"src_project_t".equals(extObj)) {
                        entryCols.get(0).set("id", obj.getPkValue());

                        SaveServiceHelper.save(new DynamicObject[]{extObjDy});
                    }

                }
            }
            // For src_project_a with a zero-key row, the row id is written by SQL instead. When a
            // row was just added above, its key is already set and this is skipped.
            if ((Long) entryCols.get(0).getPkValue() == 0L && "src_project_a".equals(extObj)) {
                executeBatchSql(extObjDy);
            }

        }

    }

    /**
     * Direct SQL on the pur route sets fentryid equal to fid for the record whose key is the
     * project key, bypassing the ORM save.
     */
    private static void executeBatchSql(DynamicObject obj) {
        DBRoute dbRoute = new DBRoute("pur");

        List<Object[]> parms = new ArrayList<>(1);
        Object[] param = new Object[2];
        param[0] = obj.getPkValue();
        param[1] = obj.getPkValue();
        parms.add(param);

        DB.executeBatch(dbRoute, "update T_SRC_PROJECT_A set fentryid = ? where fid = ?", parms);
    }

    /**
     * 特殊处理扩展对象
     *
     * @param obj
     */
    public static void initSpecialExtObj(DynamicObject obj, String extObj) {

        // Special extension records are keyed by the project's source. A project without a source
        // gets none.
        DynamicObject source = obj.getDynamicObject("source");

        if (null == source) {
            return;
        }
        QFilter filter = new QFilter("source", "=", source.getPkValue());
        boolean isExist = QueryServiceHelper.exists(extObj, new QFilter[]{filter});

        // An existing record for the same source is kept untouched, so repeated calls create at
        // most one.
        if (isExist) {
            return;
        }
        // The new record starts saved, not started, and owned by the current user at the current
        // time.
        DynamicObject bizObj = BusinessDataServiceHelper.newDynamicObject(extObj);
        bizObj.set("source", source);
        bizObj.set("billstatus", BillStatusEnum.SAVE.getVal());
        bizObj.set("bizstatus", ProcessStatusEnums.NOTSTARTED.getValue());
        bizObj.set("creator", RequestContext.get().getCurrUserId());
        bizObj.set("createtime", TimeServiceHelper.now());

        SaveServiceHelper.save(new DynamicObject[]{bizObj});

    }



    /**
     * Returns a new mutable list on each call, so initAllExtObjs can append to it. The letters l,
     * u and w are not in the sequence.
     */
    public static List<String> getAllExtObjs() {
        List<String> extObjList = new ArrayList<>(32);
        extObjList.add("src_project_a");
        extObjList.add("src_project_b");
        extObjList.add("src_project_c");
        extObjList.add("src_project_d");
        extObjList.add("src_project_e");
        extObjList.add("src_project_f");
        extObjList.add("src_project_g");
        extObjList.add("src_project_h");
        extObjList.add("src_project_i");
        extObjList.add("src_project_j");
        extObjList.add("src_project_k");

        extObjList.add("src_project_m");
        extObjList.add("src_project_n");
        extObjList.add("src_project_o");
        extObjList.add("src_project_p");
        extObjList.add("src_project_q");
        extObjList.add("src_project_r");
        extObjList.add("src_project_s");
        extObjList.add("src_project_t");
        extObjList.add("src_project_v");
        extObjList.add("src_project_x");
        extObjList.add("src_project_y");
        extObjList.add("src_project_z");
        return extObjList;
    }

    /**
     * Returns an empty list unless the extension-node parameter is true.
     */
    public static List<String> getAllExtNode() {
        List<String> extObjList = new ArrayList<>(32);
        Object isEnableExtNode = ParamUtil.getParamObj("0DUM2+6E41IA", "isenableextnode");
        if (null != isEnableExtNode && (Boolean) isEnableExtNode) {
            addExtObjList(extObjList);
        }
        return extObjList;
    }

    /**
     * Appends the 23 extension-node names in the same letter pattern as getAllExtObjs.
     */
    public static void addExtObjList(List<String> extObjList) {
        extObjList.add("src_project_ext_a");
        extObjList.add("src_project_ext_b");
        extObjList.add("src_project_ext_c");
        extObjList.add("src_project_ext_d");
        extObjList.add("src_project_ext_e");
        extObjList.add("src_project_ext_f");
        extObjList.add("src_project_ext_g");
        extObjList.add("src_project_ext_h");
        extObjList.add("src_project_ext_i");
        extObjList.add("src_project_ext_j");
        extObjList.add("src_project_ext_k");

        extObjList.add("src_project_ext_m");
        extObjList.add("src_project_ext_n");
        extObjList.add("src_project_ext_o");
        extObjList.add("src_project_ext_p");
        extObjList.add("src_project_ext_q");
        extObjList.add("src_project_ext_r");
        extObjList.add("src_project_ext_s");
        extObjList.add("src_project_ext_t");
        extObjList.add("src_project_ext_v");
        extObjList.add("src_project_ext_x");
        extObjList.add("src_project_ext_y");
        extObjList.add("src_project_ext_z");
    }


    public static boolean isQuickPur(DynamicObject obj) {
        // Returns false when sourceclass is missing. Otherwise it returns true only when its
        // number equals the quick-purchase code.
        DynamicObject sourceObj = obj.getDynamicObject("sourceclass");
        if (null == sourceObj) {
            return false;
        }
        if (Objects.equals(PdsFlowConfigEnum.QUICK_PUR.getCode(), sourceObj.getString("number"))) {
            return true;
        }
        return false;

    }


    /**
     * 根据投标方式动态获取可选的管理类型
     *
     * @param obj
     * @param view
     */
    public static void getManageTypeComboByTenderType(DynamicObject obj, IFormView view) {

        // The combo options are set by whichever extension plugin is registered under the
        // handler's simple name. The context carries the bill and the view for it.
        ExtPluginContext context = new ExtPluginContext();
        context.setBillObj(obj);
        context.setView(view);

        ExtPluginFactory.executeExtplugin(SrProjectManagetypeHandler.class.getSimpleName(), context, true);

    }

    public static void setSupplierVisible(DynamicObject newSourceTypeObject, IFormView iFormView) {
        BasedataEdit supplierEdit = iFormView.getControl("supplier");
        // A null source type becomes an empty number, which matches neither set and so hides the
        // supplier fields.
        String newSourceType = newSourceTypeObject == null ? "" : newSourceTypeObject.getString("number");
        // Confirm-price and delegate-bid projects pick a supplier. Only confirm price makes it
        // mandatory, and delegate bid relabels the field with a localised caption.
        if (SourceTypeEnums.getValues(SourceTypeEnums.CONFIRM_PRICE.getValue(), SourceTypeEnums.DELEGATE_BID.getValue())
                .contains(newSourceType)) {
            // 确定价格采购/代理招标
            iFormView.getModel().setValue("suppliertype", "bd_supplier");
            iFormView.setVisible(true, "supplier");
            iFormView.setVisible(true, "supplieruser");
            if (SourceTypeEnums.getValues(SourceTypeEnums.CONFIRM_PRICE.getValue()).contains(newSourceType)) {
                supplierEdit.setMustInput(true);
            }
            if (SourceTypeEnums.getValues(SourceTypeEnums.DELEGATE_BID.getValue()).contains(newSourceType)) {
                supplierEdit.setCaption(new LocaleString(
                        ResManager.loadKDString("招标代理机构", "SrcProjectUtil_0", "scm-src-common", new Object[0])));
            }
        } else {
            // Other source types hide both supplier fields and make supplier optional. Their
            // values are not cleared.
            iFormView.setVisible(false, "supplier");
            iFormView.setVisible(false, "supplieruser");
            supplierEdit.setMustInput(false);
        }
    }

    public static void setBaseInfoVisible(DynamicObject newSourceTypeObject, IFormView view) {
        // Applies only to src_project forms. Other entities are left untouched.
        if (!"src_project".equals(view.getEntityId())) {
            return;
        }
        BasedataEdit currencyEdit = view.getControl("currency");
        ComboEdit taxtypeEdit = view.getControl("taxtype");
        ComboEdit decisiontypeEdit = view.getControl("decisiontype");
        Set<String> sourceTypes =
                SourceTypeEnums.getValues(SourceTypeEnums.INPUT_PRICE.getValue(), SourceTypeEnums.NET_PUR.getValue(),
                        SourceTypeEnums.INTERNAL_SALE.getValue(), SourceTypeEnums.DIRECT_PUR.getValue());
        // For input price, net, internal-sale and direct purchasing, currency, tax type and
        // decision type are shown, mandatory and filled if blank.
        if (newSourceTypeObject != null && sourceTypes.contains(newSourceTypeObject.getString("number"))) {
            view.setVisible(true, "currency");
            currencyEdit.setMustInput(true);
            Object currencyObj = view.getModel().getValue("currency");
            if (Objects.isNull(currencyObj)) {
                DynamicObject org = view.getModel().getDataEntity().getDynamicObject("org");
                // A blank currency defaults to the base currency of the bill's organisation.
                view.getModel().setValue("currency", SrcCurrencyUtil.getBaseCurrIdByOrg(SrmCommonUtil.getPkValue(org)));
            }
            view.setVisible(true, "taxtype", "decisiontype");
            taxtypeEdit.setMustInput(true);
            decisiontypeEdit.setMustInput(true);

            Object taxTypeObj = view.getModel().getValue("taxtype");
            if (StringUtils.isBlank(taxTypeObj)) {
                // A blank tax type takes the default value held for field taxtype in the
                // pds_defaultconfig record numbered SYS001. Without such a row, the field stays
                // blank.
                QFilter qfilter = new QFilter("number", "=", "SYS001").and("entryentity.fieldid", "=", "taxtype");
                DynamicObject defValueObj =
                        QueryServiceHelper.queryOne("pds_defaultconfig", "entryentity.defaultvalue", qfilter.toArray());
                if (null != defValueObj) {
                    view.getModel().setValue("taxtype", defValueObj.get("entryentity.defaultvalue"));
                }

            }
            Object decisiontypeObj = view.getModel().getValue("decisiontype");
            if (StringUtils.isBlank(decisiontypeObj)) {
                QFilter qfilter = new QFilter("number", "=", "SYS001").and("entryentity.fieldid", "=", "decisiontype");
                DynamicObject defValueObj =
                        QueryServiceHelper.queryOne("pds_defaultconfig", "entryentity.defaultvalue", qfilter.toArray());
                if (null != defValueObj) {
                    view.getModel().setValue("decisiontype", defValueObj.get("entryentity.defaultvalue"));
                }
            }
        } else {
            // Other source types hide the three fields and make them optional, leaving any values
            // in place.
            view.setVisible(false, "currency");
            currencyEdit.setMustInput(false);
            view.setVisible(false, "taxtype", "decisiontype");
            taxtypeEdit.setMustInput(false);
            decisiontypeEdit.setMustInput(false);
        }
    }

    /**
     * 设置业务类型默认值
     *
     * @param model
     */
    public static void setBizTypeDefaultValue(IDataModel model) {
        // Fills biztype only when it is empty. The value comes from the app parameter map's "id"
        // entry, falling back to the fixed id when that key is absent, and nothing is set when the
        // parameter itself is null.
        Object bizType = model.getDataEntity().get("biztype");
        if (Objects.isNull(bizType)) {
            Object bizTypeParam = ParamUtil.getParamObj("0DUM2+6E41IA", "biztype");
            if (Objects.nonNull(bizTypeParam)) {
                Map<String, String> paramMap = (Map<String, String>) bizTypeParam;
                model.setValue("biztype", paramMap.getOrDefault("id", "422857170485263360"));
            }
        }
    }

    /**
     * 设置业务类型默认值
     *
     * @param billObj
     */
    public static void setBizTypeDefaultValue(DynamicObject billObj, DynamicObject biztypeObj) {
        // Same rule for a bill object, but an explicitly passed biztype takes precedence over the
        // parameter.
        Object bizType = billObj.get("biztype");
        if (Objects.isNull(bizType)) {
            if (null != biztypeObj) {
                billObj.set("biztype", biztypeObj.getPkValue());
            } else {
                Object bizTypeParam = ParamUtil.getParamObj("0DUM2+6E41IA", "biztype");
                if (Objects.nonNull(bizTypeParam)) {
                    Map<String, String> paramMap = (Map<String, String>) bizTypeParam;
                    billObj.set("biztype", paramMap.getOrDefault("id", "422857170485263360"));
                }
            }

        }
    }


    /**
     * 根据id获取项目是否已经是已结束状态
     *
     * @param obj
     * @return
     */
    public static boolean isEnded(DynamicObject obj) {
        // Checks the stored record, not the in-memory object, so unsaved status changes are not
        // seen.
        QFilter projectFilter = new QFilter("id", "=", obj.getPkValue());
        projectFilter.and("bizstatus", "=", SrcBizStatusEnum.ENDED.getVal());
        return QueryServiceHelper.exists("src_project", projectFilter.toArray());
    }

    /**
     * 重置采购流程
     *
     * @param view
     * @param args
     */
    public static void resetSoureFlow(IFormView view, PropertyChangedArgs args) {
        //获取改变后值
        DynamicObject newBizTypeObj = args.getChangeSet()[0].getDataEntity().getDynamicObject("biztype");
        // The new business type is read from the first changed row. Clearing the type, id 0,
        // leaves the flow alone.
        long newBizTypeId = newBizTypeObj == null ? 0 : newBizTypeObj.getLong("id");
        if (newBizTypeId == 0) {
            return;
        }
        String srctypeField = "srctype";
        // Apply and demand forms keep their flow in srctype2 rather than srctype.
        if ("src_apply".equals(view.getEntityId()) || "src_demand".equals(view.getEntityId()) || "src_demand_comp".equals(view.getEntityId())) {
            srctypeField = "srctype2";
        }
        long sourceFlowId = view.getModel().getDataEntity().getLong(srctypeField + '.' + "id");
        if (sourceFlowId == 0) {
            return;
        }
        // The flow is kept when its configuration lists the new business type and cleared
        // otherwise.
        QFilter qfilter = new QFilter("id", "=", sourceFlowId);
        qfilter.and(ExtFilterUtils.getMultiBaseDataFilter("biztype", newBizTypeId));
        if (QueryServiceHelper.exists("pds_flowconfig", qfilter.toArray())) {
            return;
        }
        view.getModel().setValue(srctypeField, null);
    }

    /**
     * 判断项目是否有开标
     *
     * @param projectId
     * @return
     */
    public static boolean hasBizOpen(Object projectId) {
        // With no open component data the project counts as opened. Otherwise it is opened only if
        // any row has isbizopen set. For example, rows [false, true] give true, while all false or
        // no rows give false.
        DynamicObject compData = TemplateUtil.getComponentData(String.valueOf(projectId), "src_bidopen_open");
        if (null != compData) {
            DynamicObjectCollection cols = compData.getDynamicObjectCollection("entryentity");
            long count = cols.stream().filter(col ->true == col.getBoolean("isbizopen")).count();
            if (count > 0) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * 项目复制
     *
     * @param projectId
     */
    public static ExtPluginContext copyProject(long projectId) {
        // Copying is done by the extension plugin registered under the copy service's simple name,
        // with its full class name also passed. The returned context carries the plugin's results.
        ExtPluginContext context = new ExtPluginContext();
        context.setProjectId(projectId);
        ExtPluginFactory.executeExtplugin(SrcProjectCopyService.class.getSimpleName(),
                context, false, SrcProjectCopyService.class.getName());

        return context;
    }

    /**
     * 跳转到项目当前流程节点对应的业务单据
     *
     * @param view
     * @param primaryKey
     */
    public static void showCurrentNodeForm(IFormView view, Object primaryKey) {
        // Only id, currentnode and org are loaded. A project with no current node, or a node
        // without a business object, opens nothing.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(primaryKey, "src_project", "id,currentnode,org");
        DynamicObject currentNode = obj.getDynamicObject("currentnode");
        if (null != currentNode) {
            DynamicObject bizObject = currentNode.getDynamicObject("bizobject");
            if (null == bizObject) {
                return;
            }
            String entityKey = bizObject.getString("number");
            // An empty result means no permission, and a tip is shown. Only the fixed permission
            // value opens the bill for editing, and any other non-empty value opens it read-only.
            String hasPermission = PermissionUtils.hasPermission(entityKey, obj);
            if (StringUtils.isNotEmpty(hasPermission)) {
                if (Objects.equals(hasPermission, "4715a0df000000ac")) {
                    //打开编辑页面
                    showForm(entityKey, obj, primaryKey, OperationStatus.EDIT, view);
                } else {
                    //打开查看页面
                    showForm(entityKey, obj, primaryKey, OperationStatus.VIEW, view);
                }
            } else {
                String msg = ResManager.loadKDString("当前节点没有操作权限。", "SrcProjectUtil_1", "scm-src-common",
                        new Object[0]);
                view.showTipNotification(msg);
                return;
            }
        }

    }

    /**
     * Opens the bill in a new main tab. The key is converted to a long for the show parameter.
     */
    public static void showForm(String entityKey, DynamicObject obj, Object primaryKey, OperationStatus status, IFormView view) {
        BillShowParameter param = BillFormUtil.assembleShowBillFormParam(entityKey, ShowType.MainNewTabPage, status,
                PdsCommonUtils.object2Long(primaryKey), null, null);
        // When this bill's page id is cached and that page is still open in the same app, the
        // parameter reuses that page id instead of a new one.
        String pageId = getCachedPageId(view, entityKey, obj.getPkValue());
        if (StringUtils.isNotEmpty(pageId)) {
            IFormView openedView = view.getViewNoPlugin(pageId);
            if (null != openedView) {
                String appId = openedView.getFormShowParameter().getAppId();
                String currAppId = view.getFormShowParameter().getAppId();
                if (appId.equals(currAppId)) {
                    param.setPageId(pageId);
                }
            }
        }
        view.showForm(param);
    }

    public static String getCachedPageId(IFormView view, String entityKey, Object pkVal) {
        // Without a main view there is no cached page to look up, so null is returned.
        IFormView mainView = view.getMainView();
        if (null == mainView) {
            return null;
        }
        IAppCache appCache = AppCache.get("src");
        // The key comes from SrcAppCache for this view, entity and project. A missing entry yields
        // null, so showForm opens a fresh page.
        return (String) appCache.get(SrcAppCache.getCacheOpenedPageIdKey(view, entityKey, pkVal), String.class);
    }
}
