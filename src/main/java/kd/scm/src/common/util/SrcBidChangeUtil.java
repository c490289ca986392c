/*
 * Supports the bid change bill workflow: finding an open change bill, reading the validation and
 * handler plugins listed on it, checking that its source bill and component data exist, checking
 * the status of decision bills, and building a new change bill with its entries and component
 * records. The change source field picks the linked bill in three methods: "1" means apply, "2"
 * means demand, and any other or missing value means project. The creation helpers share state
 * through an ExtPluginContext, which carries the new bill, the source object (the change type or
 * template), the project id and two parameter maps. The entry, template-entry and component
 * helpers read context.getBillObj(), so a bill object must be set first, for example by
 * createBidChangeHead.
 */
package kd.scm.src.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.change.ValidateEvent;
import kd.scm.pds.common.change.ValidateResult;
import kd.scm.pds.common.enums.PdsBizNodeEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.change.SrcCreateBidChangeBill;
import kd.scm.src.common.enums.SrcProjectEnum;
import kd.sdk.annotation.SdkPublic;

/**
 * SrcBidChangeUtil
 * 变更公共工具类
 */
@SdkPublic
public class SrcBidChangeUtil {

    /**
     * Returns the id of one change bill of the given entity where keyField equals keyValue, the
     * bill is not audited and its supplier reference is 0, or null when no bill matches.
     * keyValue's text must parse as a long, so "1001" filters keyField = 1001L, while "abc" throws
     * NumberFormatException.
     */
    public static Object getBidChangeObjId(String chgEntityName, String keyField, Object keyValue) {

        String selectFields = "id";
        QFilter qfilters = new QFilter(keyField, "=", Long.parseLong(keyValue.toString()));
        qfilters.and("billstatus", "!=", BillStatusEnum.AUDIT.getVal());
        qfilters.and("supplier", "=", Long.valueOf(0L));

        //批量决策变更单只取批量决策节点的模板，其他变更单排除该节点
        if ("src_batchdecision".equals(chgEntityName)) {
            qfilters.and("template.biznode.number", "=", PdsBizNodeEnums.BATCHDECISION.getValue());
        } else {
            qfilters.and("template.biznode.number", "!=", PdsBizNodeEnums.BATCHDECISION.getValue());
        }

        // queryOne yields a single row, so if several open change bills match, only one of them is
        // used.
        DynamicObject bidChange = QueryServiceHelper.queryOne(chgEntityName, selectFields, qfilters.toArray());

        if (null == bidChange) {
            return null;
        }
        return bidChange.get("id");
    }

    /**
     * 获取变更的校验插件
     *
     * @param obj
     * @return
     */
    public static List<String> getValidatePlugin(DynamicObject obj) {
        // Collects the plugin string of each validateentry row's condition, in row order. Rows
        // without a condition are skipped, while duplicate and null plugin strings are kept.
        List<String> validatePluginList = new ArrayList<>();
        DynamicObjectCollection cols = obj.getDynamicObjectCollection("validateentry");
        for (DynamicObject col : cols) {
            DynamicObject condition = col.getDynamicObject("condition");
            if (null != condition) {
                String plugin = condition.getString("plugin");
                validatePluginList.add(plugin);
            }
        }
        return validatePluginList;
    }

    /**
     * 获取变更的处理插件
     *
     * @param obj
     * @return
     */
    public static List<String> getHandlePlugin(DynamicObject obj) {
        // Works the same way as getValidatePlugin, but reads the handler reference of each
        // handleentry row.
        List<String> handlePluginList = new ArrayList<>();
        DynamicObjectCollection cols = obj.getDynamicObjectCollection("handleentry");
        for (DynamicObject col : cols) {
            DynamicObject condition = col.getDynamicObject("handler");
            if (null != condition) {
                String plugin = condition.getString("plugin");
                handlePluginList.add(plugin);
            }
        }
        return handlePluginList;
    }

    /**
     * 获取变更的处理插件
     *
     * @param obj
     * @return { plugin, name }
     */
    public static Map<String, String> getHandlePluginMap(DynamicObject obj) {
        // Maps each handler's plugin to its name. If two rows share a plugin, the later row's name
        // wins, so the map can hold fewer entries than there are rows.
        DynamicObjectCollection cols = obj.getDynamicObjectCollection("handleentry");
        Map<String, String> handlePluginMap = new HashMap<>(cols.size());
        for (DynamicObject col : cols) {
            DynamicObject condition = col.getDynamicObject("handler");
            if (null != condition) {
                String plugin = condition.getString("plugin");
                handlePluginMap.put(plugin, condition.getString("name"));
            }
        }
        return handlePluginMap;
    }

    /**
     * @param obj     变更单
     * @param message 保存的日志信息
     * @return boolean
     * @Descripion: 添加异常的Log
     */
    @Deprecated
    public static boolean log(DynamicObject obj, String message) {
        // Kept only for callers: it ignores both arguments and always returns true.
        return true;
    }

    /**
     * 根据业节点和变更类型获取变更条件定义
     *
     * @param nodeIds  业务节点id
     * @param chgeType 变更类型 　
     * @return DynamicObjectCollection
     */
    public static DynamicObjectCollection getCondtionObjs(List<Long> nodeIds, DynamicObject chgeType) {
        // Loads enabled pds_chgcondition rows whose business node is any of nodeIds and whose
        // change type is chgeType's primary key, sorted by biznode and then number. Only id,
        // biznode and chgtype are selected; createBidChangeEntry stores the ids on the bill.
        QFilter nodeFilter = new QFilter("biznode", "in", nodeIds);
        nodeFilter.and("chgtype", "=", chgeType.getPkValue());
        nodeFilter.and("enable", "=", "1");
        DynamicObjectCollection conditions = QueryServiceHelper.query("pds_chgcondition",
                "id,biznode,chgtype", new QFilter[]{nodeFilter}, "biznode,number");
        return conditions;
    }


    /**
     * 根据业节点和变更类型获取变更处理定义
     *
     * @param nodeIds  业务节点id
     * @param chgeType 变更类型
     * @return DynamicObjectCollection
     */
    public static DynamicObjectCollection getHandleObjs(List<Long> nodeIds, DynamicObject chgeType) {
        // Works like getCondtionObjs but reads pds_chghandler. The result fills the bill's
        // handleentry.
        QFilter nodeFilter = new QFilter("biznode", "in", nodeIds);
        nodeFilter.and("chgtype", "=", chgeType.getPkValue());
        nodeFilter.and("enable", "=", "1");
        DynamicObjectCollection conditions = QueryServiceHelper.query("pds_chghandler",
                "id,biznode,chgtype", new QFilter[]{nodeFilter}, "biznode,number");
        return conditions;
    }

    /**
     * @param view   当前视图
     * @param isList 是否列表，否则从父视图取参数
     * @return 列表上传入的参数
     */
    public static Set<String> getSourceTypeNumberSetByShowParams(IFormView view, boolean isList) {
        // When the view is not a list, parameters come from the parent view if one exists, and
        // from the view itself otherwise.
        IFormView getParamView = view;
        if (!isList) {
            IFormView parentView = view.getParentView();
            if (null != parentView) {
                getParamView = parentView;
            }
        }
        Map<String, Object> customParams = getParamView.getFormShowParameter().getCustomParams();
        // 去重
        // String = xxx,yyy,zzz,
        Set<String> sourceTypeNumberSet = new HashSet<>(8);
        // Reads sourcetype1 to sourcetype4 and stops at the first missing key, so sourcetype3 is
        // ignored when sourcetype2 is absent. Each value is trimmed once and split on commas. For
        // example, "A,B" and "B,C" give {A,B,C}, and an inner item such as " C" keeps its space.
        for (int i = 1; i < 5; i++) {
            Object sourceType = customParams.get("sourcetype" + i);
            if (null == sourceType) {
                break;
            }
            sourceTypeNumberSet.addAll(Arrays.asList(String.valueOf(sourceType).trim().split(",")));
        }
        return sourceTypeNumberSet;
    }


    /**
     * @param validateEvent
     * @param compKey
     * @return
     * @Description: 通用的校验插件
     */
    public static ValidateResult commonValidate(ValidateEvent validateEvent, String compKey) {
        // Resolves the source bill from the change source, failing with a source-specific message
        // when it is empty. It then finds the component data for compKey and fails if that is
        // empty. On success, the result carries both objects.
        ValidateResult result = new ValidateResult();
        DynamicObject bidChangeObj = validateEvent.getObj();
        // 单据源
        DynamicObject billObj = null;
        // 判断是什么单据的变更
        String errMessage = null;
        // A missing change source defaults to "3", so the project field is checked.
        String changeSource = PdsCommonUtils.object2String(bidChangeObj.get("changesource"), "3");
        if ("1".equals(changeSource)) {
            billObj = bidChangeObj.getDynamicObject("apply");
            errMessage = ResManager.loadKDString("寻源申请不允许为空，请填写正确。", "SrcBidChangeUtil_0", "scm-src-common",
                    new Object[0]);
        } else if ("2".equals(changeSource)) {
            billObj = bidChangeObj.getDynamicObject("demand");
            errMessage = ResManager.loadKDString("项目不允许为空，请填写正确。", "SrcBidChangeUtil_1", "scm-src-common", new Object[0]);
        } else {
            billObj = bidChangeObj.getDynamicObject("project");
            errMessage = ResManager.loadKDString("寻源项目不允许为空，请填写正确。", "SrcBidChangeUtil_2", "scm-src-common",
                    new Object[0]);
        }
        // 单据源不能为空
        if (null == billObj) {
            result.setSuccess(false);
            result.setMessage(errMessage);
            return result;
        }
        // The source bill is stored before the component check, so a result that fails on empty
        // component data still carries it.
        result.setProjectObj(billObj);
        // 组件数据
        DynamicObject chgCompObj = null;
        Map<String, Object> params = validateEvent.getParams();
        // A value under compKey in the event params is used only when it is a DynamicObject.
        // Otherwise, and when there are no params, the data is read from the change bill through
        // TemplateUtil.getCompData.
        if (null != params) {
            Object chgDataObj = params.get(compKey);
            if (null != chgDataObj && chgDataObj instanceof DynamicObject) {
                chgCompObj = (DynamicObject) chgDataObj;

            } else {
                chgCompObj = TemplateUtil.getCompData(bidChangeObj, compKey);

            }
        } else {
            chgCompObj = TemplateUtil.getCompData(bidChangeObj, compKey);
        }
        if (null == chgCompObj) {
            result.setSuccess(false);
            result.setMessage(ResManager.loadKDString("变更单的组件数据为空，请先保存变更单后再提交。", "SrcBidChangeUtil_3", "scm-src-common",
                    new Object[0]));
            return result;
        }
        result.setChgCompObj(chgCompObj);
        return result;
    }

    /**
     * @param model
     * @return 单据源对象
     * @Description: 根据变更丹获取对应的单据源
     */
    public static DynamicObject getBidChangeObject(IDataModel model) {
        // Uses the same change-source mapping as commonValidate, but reads from the form model.
        // Returns null when the chosen field is empty.
        Object changeObj = null;
        String changeSource = PdsCommonUtils.object2String(model.getValue("changesource"), "3");
        if (changeSource.equals("1")) {
            changeObj = model.getValue("apply");
        } else if (changeSource.equals("2")) {
            changeObj = model.getValue("demand");
        } else {
            changeObj = model.getValue("project");
        }
        if (null == changeObj) {
            return null;
        }
        return (DynamicObject) changeObj;
    }

    /**
     * @param model
     * @return 获取变更表单对应的单据源 key
     */
    public static String getBidChangeObjectKey(IDataModel model) {
        // Never returns null: any change source other than "1" or "2" gives "project".
        String entityKey = null;
        String changeSource = PdsCommonUtils.object2String(model.getValue("changesource"), "3");
        if (changeSource.equals("1")) {
            entityKey = "apply";
        } else if (changeSource.equals("2")) {
            entityKey = "demand";
        } else {
            entityKey = "project";
        }
        return entityKey;
    }

    /**
     * @param result 校验结果
     * @param chgObj 变更单对象
     * @Description: 定标单是否审核
     */
    public static void decisionIsAudit(ValidateResult result, DynamicObject chgObj) {
        // The decision bill is looked up under the project's own primary key. Success is set only
        // when its billstatus equals the audit code, so a missing decision bill counts as not
        // audited.
        DynamicObject projectObj = chgObj.getDynamicObject("project");
        if (null == projectObj) {
            result.setMessage(ResManager.loadKDString("寻源项目为空，无法变更。", "SrcBidChangeUtil_4", "scm-src-common",
                    new Object[0]));
            result.setSuccess(false);
        } else {
            // 根据寻源单据查询定标单
            DynamicObject purlistObject = QueryServiceHelper.queryOne("src_decision",
                    "id,billstatus,bizstatus", new QFilter[]{new QFilter("id", "=", projectObj.getPkValue())});
            String billStatus = null == purlistObject ? null : purlistObject.getString("billstatus");
            if (SrcProjectEnum.AUDIT.getCode().equals(billStatus)) {
                result.setSuccess(true);
            } else {
                result.setMessage(ResManager.loadKDString("定标单未审核，不允许变更。", "SrcBidChangeUtil_5",
                        "scm-src-common", new Object[0]));
                result.setSuccess(false);
            }
        }
    }

    /**
     * @Description:　定标单是否已经提交或审核
     * @return 已提交或已审核时的提示信息，否则为 null
     */
    public static String decisionIsSubmitOrAudit(ValidateResult result, DynamicObject chgObj) {
        // Unlike decisionIsAudit, this reports the blocking status through its return value and
        // leaves result untouched in that case. When the project is empty, it sets result to
        // failure and returns null, so callers have to check both.
        DynamicObject projectObj = chgObj.getDynamicObject("project");
        if (null == projectObj) {
            result.setMessage(ResManager.loadKDString("寻源项目为空，无法变更。", "SrcBidChangeUtil_4", "scm-src-common",
                    new Object[0]));
            result.setSuccess(false);
        } else {
            // 根据寻源单据查询定标单
            DynamicObject purlistObject = QueryServiceHelper.queryOne("src_decision",
                    "id,billstatus,bizstatus", new QFilter[]{new QFilter("id", "=", projectObj.getPkValue())});
            String billStatus = null == purlistObject ? null : purlistObject.getString("billstatus");
            if (SrcProjectEnum.SUBMIT.getCode().equals(billStatus) || SrcProjectEnum.AUDIT.getCode().equals(billStatus)) {
                return ResManager.loadKDString("定标单已提交或已审核，不允许变更。", "SrcBidChangeUtil_6", "scm-src-common",
                        new Object[0]);
            }
        }
        return null;
    }

    /**
     * @Description:　预定标单是否已经提交或审核
     * @return 已提交或已审核时的提示信息，否则为 null
     */
    public static String preDecisionIsSubmitOrAudit(ValidateResult result, DynamicObject chgObj) {
        // Same as decisionIsSubmitOrAudit, but for the src_predecision bill with the same id as
        // the project.
        DynamicObject projectObj = chgObj.getDynamicObject("project");
        if (null == projectObj) {
            result.setMessage(ResManager.loadKDString("寻源项目为空，无法变更。", "SrcBidChangeUtil_4", "scm-src-common",
                    new Object[0]));
            result.setSuccess(false);
        } else {
            // 根据寻源单据查询预定标单
            DynamicObject purlistObject = QueryServiceHelper.queryOne("src_predecision",
                    "id,billstatus,bizstatus", new QFilter[]{new QFilter("id", "=", projectObj.getPkValue())});
            String billStatus = null == purlistObject ? null : purlistObject.getString("billstatus");
            if (SrcProjectEnum.SUBMIT.getCode().equals(billStatus) || SrcProjectEnum.AUDIT.getCode().equals(billStatus)) {
                return ResManager.loadKDString("预定标单已提交或已审核，不允许变更。", "SrcBidChangeUtil_7", "scm-src-common",
                        new Object[0]);
            }
        }
        return null;
    }

    /**
     * @return 父视图，非变更单时为 null
     * @Description:获取父视图并判断来源单据是否变更单
     */
    public static IFormView getParentView(IFormView view) {
        // Returns the parent view only when its entity is src_bidchange, src_batchdecision or
        // tnd_bidchange. Otherwise, and when there is no parent, it returns null.
        IFormView parentView = view.getParentView();
        if (parentView == null) {
            return null;
        }
        String entityName = parentView.getEntityId();
        if (!"src_bidchange".equals(entityName) && !"src_batchdecision".equals(entityName)
                && !"tnd_bidchange".equals(entityName)) {
            return null;
        }
        return parentView;
    }

    /**
     * @param context
     * @return
     * @Description: 获取未生效的变更单
     */
    public static DynamicObject getBidChangeBill(ExtPluginContext context) {
        // Looks for a src_bidchange bill of the context's project that is not audited and whose
        // template matches the "template" entry of the param map. If one is found, the full bill
        // is loaded by id; otherwise null is returned.
        QFilter qfilters = new QFilter("project", "=", context.getProjectId());
        qfilters.and("billstatus", "!=", BillStatusEnum.AUDIT.getVal());
        long templateId = PdsCommonUtils.object2Long(context.getParamMap().get("template"));
        qfilters.and("template", "=", templateId);
        // 查询项目变更单
        DynamicObject obj = QueryServiceHelper.queryOne("src_bidchange", "id", qfilters.toArray());
        if (null == obj) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(obj.getLong("id"), "src_bidchange");
    }

    /**
     * @param context
     * @return
     * @Description: 创建变更单
     */
    public static DynamicObject createBidChangeBill(ExtPluginContext context) {
        // Runs the extension plugins registered under SrcCreateBidChangeBill's simple name. The
        // return value is whatever bill object those plugins leave in the context, and it stays
        // null if none sets one.
        ExtPluginFactory.executeExtplugin(SrcCreateBidChangeBill.class.getSimpleName(), context, false);
        return context.getBillObj();
    }


    /**
     * @param context
     * @Description: 创建变更头
     */
    public static void createBidChangeHead(ExtPluginContext context) {
        // Builds an unsaved src_bidchange in save status with a generated bill number and the
        // current server time, then stores it in the context.
        DynamicObject changeObj = BusinessDataServiceHelper.newDynamicObject("src_bidchange");
        // 获取单号码
        PdsCommonUtils.setBillNo(changeObj.getDataEntityType().getName(), changeObj);
        changeObj.set("billdate", TimeServiceHelper.now());
        changeObj.set("billstatus", BillStatusEnum.SAVE.getVal());

        //同时设置来源字段值
        PdsCommonUtils.setObjectValueFromMap(changeObj, (Map) context.getParamMap2().get("src_bidchange"));
        context.setBillObj(changeObj);
    }

    /**
     * 添加变更单创建项目变更子页签
     *
     * @param context
     */
    public static void createBidChangeEntry(ExtPluginContext context) {

        // 创建项目变更处理指令子页签
        // 1.变更条件定义
        // 1)获取处理过的节点

        List<DynamicObject> childNodes = SrcProjectUtil.getHandledBizNodes(getProjectObj(context.getProjectId()));
        // Only business nodes the project has already handled are used. Their ids, together with
        // the context's source object as the change type, select the condition and handler
        // definitions.
        List<Long> nodeIds = DynamicObjectUtil.array2ListId(childNodes.toArray(new DynamicObject[0]), "id");

        DynamicObjectCollection conditionObjs = getCondtionObjs(nodeIds, context.getSourceObj());
        createBidChangeEntryData(context.getBillObj(), "validateentry", "condition", conditionObjs);

        // 变更处理指令定义
        DynamicObjectCollection handleObjs = getHandleObjs(nodeIds, context.getSourceObj());
        createBidChangeEntryData(context.getBillObj(), "handleentry", "handler", handleObjs);

    }

    /**
     * 创建变更单模板分录
     *
     * @param context
     */
    public static void createBidChangeTplEntry(ExtPluginContext context) {

        // Rebuilds tplentry so that there is one row per compentry row of the source template. For
        // example, a template with three components yields three rows, each holding the template
        // id, the component id and the business object.
        DynamicObjectCollection tplRows = context.getBillObj().getDynamicObjectCollection("tplentry");
        // Removing the collection from itself empties it, so running this again does not duplicate
        // rows.
        tplRows.removeAll(tplRows);
        // 变更模型字段
        DynamicObjectCollection rows = context.getSourceObj().getDynamicObjectCollection("compentry");

        for (DynamicObject row : rows) {
            DynamicObject tplRow = tplRows.addNew();
            tplRow.set("tmp_template", context.getSourceObj().get("id"));
            tplRow.set("tmp_component", row.getLong("component.id"));
            tplRow.set("tmp_bizobject", row.getString("bizobject"));
        }
    }

    /**
     * 根据数据源填充变更单的分录
     *
     * @param changeObj 变更单
     * @param entryKey  变更单中分录名
     * @param pro       变更单中分录的属性
     * @param objs      数据源
     */
    private static void createBidChangeEntryData(DynamicObject changeObj, String entryKey, String pro,
                                                 DynamicObjectCollection objs) {
        // Replaces every row of the entry with one row per source object, storing that object's id
        // in the field named pro. An empty objs leaves the entry empty.
        DynamicObjectCollection rows = changeObj.getDynamicObjectCollection(entryKey);
        rows.removeAll(rows);
        for (DynamicObject obj : objs) {
            DynamicObject row = rows.addNew();
            row.set(pro, obj.get("id"));
        }
    }

    /**
     * @param projectId
     * @return
     * @Description: 获取寻源项目对象
     */
    private static DynamicObject getProjectObj(long projectId) {
        // Loads only the listed fields, including the main and sub flow business nodes that
        // getHandledBizNodes receives.
        QFilter filter = new QFilter("id", "=", projectId);
        String selectFields = "id,billno,template,entrymainflow.biznode,"
                + "entrymainflow.flowbizstatus,"
                + "entrysubflow.subbiznode,entrysubflow.subflowbizstatus,purdecision";
        DynamicObject projectObj = BusinessDataServiceHelper.loadSingle("src_project", selectFields,
                new QFilter[]{filter});
        return projectObj;
    }

    /**
     * 为变更单创建中间表数据
     *
     * @param args
     */
    public static void createBidChangeComps(ExtPluginContext args) {

        // 获取变更单分录对应的变更数据
        List<String> compKeys = getBidChangeCompKeys(args.getSourceObj());
        // For each component business-object number on the source, this runs the plugins named
        // "createChgComp_" plus that number with the entity id set, so "src_x" runs
        // "createChgComp_src_x". One copied context is reused for every call, and nothing runs
        // when the source has no components.
        if (null == compKeys || compKeys.size() == 0) {
            return;
        }
        ExtPluginContext context = new ExtPluginContext();
        context.setBillObj(args.getBillObj());
        context.setProjectObj(args.getProjectObj());
        context.setProjectId(args.getProjectId());
        context.setParamMap(args.getParamMap());
        context.setParamMap2(args.getParamMap2());
        for (String compKey : compKeys) {
            String number = "createChgComp_" + compKey;
            context.setEntityId(compKey);
            // 创建变更单数据
            ExtPluginFactory.executeExtplugin(number, context, false);
        }
    }

    /**
     * 获取变更单的组件数据分录信息
     *
     * @param changeType 变更单对象
     * @return List<String>
     */
    private static List<String> getBidChangeCompKeys(DynamicObject changeType) {
        // Returns null rather than an empty list when there is no compentry row. Otherwise it
        // returns one business-object number per row, keeping duplicates in row order.
        DynamicObjectCollection rows = changeType.getDynamicObjectCollection("compentry");
        if (rows.size() == 0) {
            return null;
        }
        return rows.stream().map(e -> e.getString("component.bizobject.number")).collect(Collectors.toList());
    }

    /**
     * 创建变更对应的组件对象
     *
     * @param context
     * @return
     */
    public static DynamicObject createBidChangeComp(ExtPluginContext context) {

        // Creates an unsaved record of the context's entity and links it to the change bill
        // through pentitykey, parentid and bidchange. It uses the bill's primary key value at the
        // time of the call, and then applies the field values passed in the second param map under
        // that entity name.
        String entityName = context.getEntityId();
        DynamicObject compObj = BusinessDataServiceHelper.newDynamicObject(entityName);
        // 来源单据关联信息
        compObj.set("pentitykey", context.getBillObj().getDataEntityType().getName());
        compObj.set("parentid", context.getBillObj().getPkValue());
        compObj.set("entitykey", context.getEntityId());

        // BOS关联字段
        compObj.set("bidchange", context.getBillObj().getPkValue());
        compObj.set("billstatus", BillStatusEnum.SAVE.getVal());
        // 变更单
        PdsCommonUtils.setObjectValueFromMap(compObj, (Map) context.getParamMap2().get(entityName));
        return compObj;
    }
}
