/*
 * Static helpers behind business query, urge and compliance actions for sourcing projects.
 * bizUrgeQueryAndSend builds a context, instantiates a named ISrcBizUrgeHandler and runs its
 * process. The handlers call back into this class for supplier lookups, for building the
 * comma-joined message and "count", and for sending the urge operation. The form-level methods
 * read an opkey such as "businessquery|src_demand", check the first segment and use the second as
 * an entity or page key. Depending on the opkey and configuration, they run a configured plugin,
 * open a list or page, or show a notification.
 */
package kd.scm.src.common.bizurge;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.conform.PdsConformUtils;
import kd.scm.pds.common.extfilter.SchemeFilterUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * 寻源商机催办助手
 */
@SdkPublic
public class SrcBizUrgeUtils {

    /**
     * 根据基准方案过滤条件方案构造查询过滤条件获取符合条件的实体
     */
    public static void getBizUrgeBillObjs(ExtPluginContext context) {

        // The scheme number joins the entity id, the suffix and "_bizurge". For example, entity
        // "src_publishnotice" with suffix "_x" gives "src_publishnotice_x_bizurge". A null filter
        // leaves the rows unchanged.
        QFilter qfilter = SchemeFilterUtils.getQFilterByExtFilterScheme(context.getEntityId(),
            context.getEntityId() + context.getSubfix() + '_' + "bizurge", context.getProjectObj(), null);
        if (null == qfilter) {
            return;
        }
        context.setRows(PdsCommonUtils.loadBillObjsByQFilter(context.getEntityId(), qfilter));
    }

    public static void sendUrgeMessage(ExtPluginContext context) {

        // With no rows, no operation is executed.
        if (null == context.getRows() || context.getRows().length == 0) {
            return;
        }
        // Strict mode is turned off and ishasright is set to "true". The entity id is passed as a
        // variable, and the context's operation key then runs once over all rows together.
        OperateOption option = OperateOption.create();
        option.setVariableValue("isStrict", "false");
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("entityId", context.getEntityId());
        OperationServiceHelper.executeOperate(context.getOperationKey(), context.getEntityId(), context.getRows(), option);
    }

    /**
     * 获取自定义插件列表
     */
    public static DynamicObjectCollection getExtPluginNames(String opKey) {

        // Only audited, enabled plugin records whose number equals opKey are returned, ordered by
        // their order field.
        QFilter qfilter = new QFilter("number", "=", opKey);
        qfilter.and(new QFilter("status", "=", BillStatusEnum.AUDIT.getVal()));
        qfilter.and(new QFilter("enable", "=", "1"));
        String selectfields = "id,order,number,name,pluginname";
        return QueryServiceHelper.query("pds_extplugin", selectfields, new QFilter[] {qfilter}, "order");
    }

    /**
     * 通用方案查询、发送消息
     */
    public static ExtPluginContext bizUrgeQueryAndSend(DynamicObject projectObj, long extPluginId, String extPluginName, boolean isSendMessage) {

        // The "fieldid" map is created here because the handlers cast and write into it without
        // creating it. It collects the time fields and "count".
        ExtPluginContext context = new ExtPluginContext();
        Map<String, Object> fieldMap = new HashMap<String, Object>(8);
        context.getParamMap2().put("fieldid", fieldMap);
        context.setProjectObj(projectObj);
        context.setProjectId(SrmCommonUtil.getPkValue(projectObj));
        // The bill id carries the extension plugin id, which querySourcePlanTime matches against
        // planitem.bizurge.
        context.setBillId(extPluginId);
        context.setSendMessage(isSendMessage);
        // The cast fails with ClassCastException if the named plugin does not implement
        // ISrcBizUrgeHandler. The returned context lets the caller read the rows, the message and
        // the "fieldid" values.
        ISrcBizUrgeHandler hander = (ISrcBizUrgeHandler) ExtPluginFactory.getInstance().getExtPluginInstanceSingle(extPluginName);
        hander.process(context);
        return context;
    }

    public static void groupQueryResult(ExtPluginContext context, String idField, String nameField) {

        // Rows are grouped by id and the first row of each group is kept. For example, ids 3, 3
        // and 9 leave two rows. The groups come from a hash map, so the output order need not
        // follow the input.
        Map<Long, DynamicObject> groupMap = Arrays.asList(context.getRows()).stream()
                .collect(Collectors.groupingBy(e -> e.getLong(idField), Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));
        int index = 0;
        DynamicObject[] groupRows = new DynamicObject[groupMap.size()];
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Long, DynamicObject> entry : groupMap.entrySet()) {
            groupRows[index++] = entry.getValue();
            sb.append(entry.getValue().getString(nameField)).append(',');
        }
        // Drops the trailing comma; with no rows the message is empty.
        context.setMessage(sb.length() == 0 ? "" : sb.substring(0, sb.length() - 1));
        // Rows are replaced before "count" is read, so the count is the number of distinct ids.
        context.setRows(groupRows);
        ((Map<String, Object>) context.getParamMap2().get("fieldid")).put("count", context.getRows().length);
    }

    /**
     * Names are joined in row order with commas; rows A and B give the message "A,B".
     */
    public static void buildQueryResult(ExtPluginContext context, String idField, String nameField) {

        StringBuilder sb = new StringBuilder();
        for (DynamicObject row : context.getRows()) {
            sb.append(row.getString(nameField)).append(',');
        }
        // Names are not de-duplicated, and count is the number of rows.
        context.setMessage(sb.length() == 0 ? "" : sb.substring(0, sb.length() - 1));
        ((Map<String, Object>) context.getParamMap2().get("fieldid")).put("count", context.getRows().length);
    }

    /**
     * Each sub-row's fbasedataid.name is listed. For example, two rows holding two and one entries
     * give three names and a count of 2.
     */
    public static void buildQueryResult(ExtPluginContext context, String multiField) {

        StringBuilder sb = new StringBuilder();
        for (DynamicObject row : context.getRows()) {
            DynamicObjectCollection subRows = row.getDynamicObjectCollection(multiField);
            for (DynamicObject subRow : subRows) {
                sb.append(subRow.getString("fbasedataid.name")).append(',');
            }
        }
        // Lists every sub-row name but counts parent rows.
        context.setMessage(sb.length() == 0 ? "" : sb.substring(0, sb.length() - 1));
        ((Map<String, Object>) context.getParamMap2().get("fieldid")).put("count", context.getRows().length);
    }

    /**
     * 最近一次资格审查通知邀请的供应商
     */
    public static DynamicObjectCollection getNoticeSuppliers(long projectId) {

        // Audited src_sourcenotice records for the project are selected when their biztype is "2"
        // or "C" and their supscope is "2".
        QFilter qfilter = new QFilter("srcbillid", "=", projectId);
        qfilter.and(new QFilter("entitykey", "=", "src_sourcenotice"));
        qfilter.and(new QFilter("biztype", "in", PdsCommonUtils.buildSet(new String[] {"2", "C"})));
        qfilter.and(new QFilter("supscope", "=", "2"));
        qfilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal()));
        DynamicObject[] compObjs = PdsCommonUtils.loadBillObjsByQFilter("src_sourcenotice", qfilter);
        // null is returned when no notice matches, and callers treat that as no suppliers.
        if (null == compObjs || compObjs.length == 0) {
            return null;
        }
        // No sort is applied here, so the entries come from the first object that
        // loadBillObjsByQFilter returns.
        return compObjs[0].getDynamicObjectCollection("entryentity");
    }

    /**
     * 已报名供应商
     */
    public static Set<Long> getEnrollSupplierIds(long projectId) {

        // Enrollment rows are matched by billid equal to the project id. An empty set means no
        // supplier has enrolled.
        QFilter qfilters = new QFilter("billid", "=", projectId);
        DynamicObjectCollection enrollRows = QueryServiceHelper.query("src_enrollsupplier", "supplier.id",
            qfilters.toArray());
        return enrollRows.stream().map(e -> e.getLong("supplier.id")).collect(Collectors.toSet());
    }

    /**
     * 业务查询
     */
    public static void businessQuery(IFormView view, Map<String, Object> paramMap, DynamicObject billObj) {

        String operateKey = PdsCommonUtils.object2String(paramMap.get("opkey"), ""); // businessquery|src_demand
        String[] operateKeys = operateKey.split("\\|");
        // An empty opkey splits to a single empty segment and returns here.
        if (!"businessquery".equals(operateKeys[0])) {
            return;
        }
        // The full opkey, e.g. "businessquery|src_demand", is looked up as an extension plugin
        // number. A configured plugin replaces the default query.
        QFilter qfilters = new QFilter("number", "=", operateKey);
        if (QueryServiceHelper.exists("pds_extplugin", qfilters.toArray())) {
            // 执行自定义方案
            ExtPluginContext context = new ExtPluginContext();
            context.setView(view);
            context.setBillObj(billObj);
            context.setProjectObj(billObj);
            context.setProjectId(PdsCommonUtils.object2Long(paramMap.get("projectid")));
            context.setBillId(PdsCommonUtils.object2Long(paramMap.get("projectid")));
            context.setOperationKey(operateKey);
            // The entity id is set only when the opkey has a second segment.
            if (operateKeys.length > 1) {
                context.setEntityId(operateKeys[1]);
            }
            ExtPluginFactory.executeExtplugin(operateKey, context, true);
            // A result dialog is shown only when the plugin left a non-empty message. The method
            // then returns, so the default query never runs after a plugin.
            if (null != context.getMessage() && context.getMessage().length() > 0) {
                view.showMessage(ResManager.loadKDString("业务查询结果", "SrcBizUrgeUtils_0", "scm-src-common"), context.getMessage().toString(),
                    MessageTypes.Default);
            }
            return;
        }
        // The default query needs the entity segment; without it nothing happens.
        if (operateKeys.length > 1) {
            try {
                // 默认业务查询
                ExtPluginContext context = initContext(view, paramMap, billObj);
                String entityName = context.getEntityId();
                qfilters = context.getQfilters();
                Set<String> noFilterEntitySet = context.getCompKeys();
                // A list opens when the filter matches at least one record. An entity in compKeys
                // opens even without matches or a filter; otherwise a no-records tip is shown.
                if (null != qfilters && QueryServiceHelper.exists(entityName, qfilters.toArray())) {
                    OpenFormUtils.openListPage(view, entityName, ShowType.MainNewTabPage, paramMap, qfilters, null);
                } else if (noFilterEntitySet.contains(entityName)) {
                    OpenFormUtils.openListPage(view, entityName, ShowType.MainNewTabPage, paramMap, qfilters, null);
                } else {
                    view.showTipNotification(ResManager.loadKDString("无符合条件的记录。", "SrcBizUrgeUtils_1", "scm-src-common"));
                }
            } catch (Exception e) {
                // Any exception in the default path ends in the same no-records tip.
                view.showTipNotification(ResManager.loadKDString("无符合条件的记录。", "SrcBizUrgeUtils_1", "scm-src-common"));
            }
        }
    }

    public static ExtPluginContext initContext(IFormView view, Map<String, Object> paramMap, DynamicObject billObj) {

        String operateKey = PdsCommonUtils.object2String(paramMap.get("opkey"), ""); // businessquery|src_demand
        String[] operateKeys = operateKey.split("\\|");
        ExtPluginContext context = new ExtPluginContext();
        context.setBillObj(billObj);
        // The second segment is read without a length check, so callers must ensure the opkey has
        // one. businessQuery does this before calling.
        context.setEntityId(operateKeys[1]);
        // Runs the plugin keyed by SrcBusinessQueryInit's simple name, also passing its full class
        // name. businessQuery then reads the entity, qfilters and compKeys from the returned
        // context.
        ExtPluginFactory.executeExtplugin(SrcBusinessQueryInit.class.getSimpleName(), context, true, SrcBusinessQueryInit.class.getName());
        return context;
    }

    /**
     * 业务催办：打开页面，不做任何逻辑处理
     */
    public static void businessUrge(IFormView view, Map<String, Object> paramMap, DynamicObject billObj) {

        String operateKey = PdsCommonUtils.object2String(paramMap.get("opkey"), ""); // businessurge|src_demand
        String[] operateKeys = operateKey.split("\\|");
        if (!"businessurge".equals(operateKeys[0])) {
            return;
        }
        // The second opkey segment is opened as a dynamic page. The bill object is not used.
        OpenFormUtils.openDynamicPage(view, operateKeys[1], ShowType.MainNewTabPage, paramMap, null, null);
    }

    /**
     * 合规查询
     */
    public static void conformQuery(IFormView view, Map<String, Object> paramMap, DynamicObject billObj) {

        String operateKey = PdsCommonUtils.object2String(paramMap.get("opkey"), ""); // conformquery|src_demand
        String[] operateKeys = operateKey.split("\\|");
        if (!"conformquery".equals(operateKeys[0])) {
            return;
        }

        // 方案查询结果单据 | 列表展示
        ExtPluginContext context = new ExtPluginContext();
        // The context is built from the bill itself: its entity name, id and object. The second
        // opkey segment becomes the operation key.
        context.setEntityId(billObj.getDataEntityType().getName());
        context.setBillId(billObj.getLong("id"));
        context.setBillObj(billObj);
        context.setOperationKey(operateKeys[1]);
        context.setView(view);
        // The compliance result is shown when a related compliance bill exists or control is
        // required.
        if (PdsConformUtils.isExistRelatedConformBill(context) || PdsConformUtils.isNeedConformControl(context)) {
            PdsConformUtils.showConformResult(context);
        } else {
            // src_apply and src_demand get a tip saying no compliance scheme is configured. Any
            // other entity opens the page named by the second segment.
            if ("src_apply".equals(context.getEntityId()) || "src_demand".equals(context.getEntityId())) {
                view.showTipNotification(ResManager.loadKDString("当前单据未配置合规管控方案，不能进行合规风险检查。", "SrcBizUrgeUtils_2", "scm-src-common"));
            } else {
                OpenFormUtils.openDynamicPage(view, operateKeys[1], ShowType.MainNewTabPage, paramMap, null, null);
            }
        }
    }
}
