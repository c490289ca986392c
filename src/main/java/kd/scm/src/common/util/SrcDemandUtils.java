/*
 * Utilities for sourcing-demand schemes. After a push operation they read the result parameters,
 * stamp each pushed scheme and its linked apply and demand records with the resulting project, run
 * an extension plugin, and open the project form or list. The status writers open a required
 * transaction per call, load the scheme, change its fields, and let updateApplyItemStatus and
 * updateDemandItemStatus rewrite the project on records reached through the decisionitem rows.
 * They then save the scheme, and any exception rolls back and is rethrown as KDBizException. Other
 * helpers sum amounts, collect category ids from rows, and launch reference-price and post-push
 * extension plugins.
 */
package kd.scm.src.common.util;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsPurlistUtils;
import kd.scm.pds.common.util.SourceTypeUtils;

public class SrcDemandUtils {

    /**
     * 需求方案下推后，打开项目单据或项目列表.
     *
     * @param args the args
     * @param view the view
     */
    public static void afterPushOperation(AfterDoOperationEventArgs args, IFormView view) {
        FormOperate formOperate = (FormOperate)args.getSource();
        String opKey = formOperate.getOperateKey();
        InteractionContext interactionContext = args.getOperationResult().getInteractionContext();
        if (interactionContext == null) {
            return;
        }
        // The result map carries title, message and succed, plus sceneIds as JSON when schemes
        // were pushed; an absent or empty map means there is nothing to report.
        Map<String, String> resutlMap = interactionContext.getCustShowParameter();
        if (resutlMap == null || resutlMap.size() == 0) {
            return;
        }
        String title = resutlMap.get("title");
        String message = resutlMap.get("message");
        // Boolean.parseBoolean yields false for a missing or non-"true" value, so any result
        // without succed=true only shows the message and stops.
        if (!Boolean.parseBoolean(resutlMap.get("succed"))) {
            //如果下推失败，需要前端给出提示信息
            view.showMessage(title, message, MessageTypes.Default);
            return;
        }
        Set<Long> projectIdSet = new HashSet<>();
        // sceneIds is JSON mapping scheme id to project bill number. Each pair is updated in its
        // own transaction with status B, and its project id is gathered into projectIdSet.
        Object sceneObj = resutlMap.get("sceneIds");
        if (Objects.nonNull(sceneObj)) {
            Map<String, String> sceneMap = new HashMap<>(8);
            try {
                // If parsing throws, sceneMap stays the empty map created above, so no scheme is
                // updated and projectIdSet stays empty.
                sceneMap = (Map<String, String>)JSONUtils.cast(String.valueOf(sceneObj), Map.class);
            } catch (IOException e) {
            }
            if (!CollectionUtils.isEmpty(sceneMap)) {
                //更新申请条目的状态及对方单据号及项目id
                sceneMap.forEach((key, value) -> updateSceneStatus(key, value, "B", projectIdSet));
            }
        }
        Map<String, Object> paramMap = new HashMap<>(1);
        paramMap.put("message", title + "：" + message);
        Set<String> sourceTypeSet = SourceTypeUtils.getAllSourceTypeKey();
        // Only operation keys that are registered source types open anything; other successful
        // pushes end after the scheme updates.
        if (sourceTypeSet.contains(opKey)) {
            afterPushOperationExt(opKey, projectIdSet);
            // Exactly one project opens that project in edit mode in a new tab. Zero or several
            // open the project list, filtered to the source types mapped from this operation key.
            if (projectIdSet.size() == 1) {
                OpenFormUtils.openBillPage(view, "src_project", projectIdSet.iterator().next(), BillOperationStatus.EDIT, ShowType.MainNewTabPage, paramMap, null);
            } else {
                //处理列表过滤条件
                OpenFormUtils.openListPage(view, "src_project", ShowType.MainNewTabPage, paramMap, setProjectListFilter(SourceTypeEnums.getValuesByOperateKeys(PdsCommonUtils.buildSet(new String[] {opKey}))), null);
            }
        }
    }

    /**
     * Builds the list filter matching projects whose source type number is any of the given
     * values.
     */
    private static QFilter setProjectListFilter(Set<String> sourceTypeSet) {
        return new QFilter("sourcetype.number", "in", sourceTypeSet);
    }

    /**
     * 更新方案状态，并清空方案及其申请分录、需求分录对应的项目.
     *
     * @param sceneIds 方案id
     * @param status 方案状态
     */
    public static void updateSceneStatus(Object[] sceneIds, String status) {
        // TX.required joins an existing transaction or starts one. On any exception the handle is
        // marked for rollback and the error resurfaces as KDBizException carrying the stack trace
        // text.
        try (TXHandle h = TX.required()) {
            try {
                doUpdateSceneStatus(sceneIds, status);
            } catch (Exception e) {
                h.markRollback();
                throw new KDBizException(ExceptionUtil.getStackTrace(e));
            }
        }
    }

    /**
     * Linked detail and demand records are saved inside the loop, before the schemes themselves,
     * all within the caller's transaction; project 0 on them means no project.
     */
    private static void doUpdateSceneStatus(Object[] sceneIds, String status) {
        DynamicObject[] sceneObjs = BusinessDataServiceHelper.load(sceneIds, EntityMetadataCache.getDataEntityType("src_demandscene"));
        for (DynamicObject sceneObj : sceneObjs) {
            sceneObj.set("scenestatus", status);
            sceneObj.set("projectno", null);
            sceneObj.set("project", 0);
            updateApplyItemStatus(sceneObj, 0);
            updateDemandItemStatus(sceneObj, 0);
        }
        SaveServiceHelper.save(sceneObjs);
    }

    /**
     * 更新方案所对应的申请分录对应的项目及状态.
     *
     * @param sceneId 方案id
     * @param billNo 项目编号
     * @param status 方案状态
     */
    public static void updateSceneStatus(String sceneId, String billNo, String status) {
        // Delegates with a throwaway set, for callers that do not need the project ids.
        updateSceneStatus(sceneId, billNo, status, new HashSet<>());
    }

    /**
     * 更新方案所对应的申请分录对应的项目及状态，并收集项目id.
     *
     * @param sceneId 方案id
     * @param billNo 项目编号
     * @param status 方案状态
     * @param projectIdSet 项目id集合
     */
    public static void updateSceneStatus(String sceneId, String billNo, String status, Set<Long> projectIdSet) {
        try (TXHandle h = TX.required()) {
            try {
                doUpdateSceneStatus(sceneId, billNo, status, projectIdSet);
            } catch (Exception e) {
                h.markRollback();
                throw new KDBizException(ExceptionUtil.getStackTrace(e));
            }
        }
    }

    /**
     * sceneId must be a numeric string; a non-numeric id throws NumberFormatException, which the
     * caller turns into a rollback.
     */
    private static void doUpdateSceneStatus(String sceneId, String billNo, String status, Set<Long> projectIdSet) {
        // 更新状态
        DynamicObject sceneObj = BusinessDataServiceHelper.loadSingle(Long.parseLong(sceneId), "src_demandscene");
        sceneObj.set("scenestatus", status);
        sceneObj.set("projectno", billNo);
        // 更新项目
        long projectId = PdsCommonUtils.getProjectIdByProjectNo(billNo);
        sceneObj.set("project", projectId);
        projectIdSet.add(projectId);
        // 更新申请分录到对的项目
        updateApplyItemStatus(sceneObj, projectId);
        // 更新需求分录到对的项目
        updateDemandItemStatus(sceneObj, projectId);
        SaveServiceHelper.save(new DynamicObject[] {sceneObj});
    }

    /**
     * Points every src_detail record referenced by the scheme's decisionitem rows through
     * fbasedataid.srcentryid at projectId; passing 0 detaches them.
     */
    public static void updateApplyItemStatus(DynamicObject sceneObj, long projectId) {
        DynamicObjectCollection rows = sceneObj.getDynamicObjectCollection("decisionitem");
        if (rows.size() == 0) {
            return;
        }
        Set<Long> srcentryIds = new HashSet<>();
        for (DynamicObject row : rows) {
            // srcentryid is read as text. A null or non-numeric value fails Long.valueOf, is
            // logged, and that row is skipped rather than aborting the update.
            String srcEntryIdStr = row.getString("fbasedataid.srcentryid");
            try {
                Long srcEntryId = Long.valueOf(srcEntryIdStr);
                srcentryIds.add(srcEntryId);
            } catch (Exception e) {
                BizLog.log("updateApplyItemStatus tranferexception:" + e.getMessage());
            }

        }
        QFilter qfilter = new QFilter("id", "in", srcentryIds);
        // Only the project field is loaded, which is all this method writes back.
        DynamicObject[] objs = BusinessDataServiceHelper.load("src_detail", "project", qfilter.toArray());
        // No matching records, e.g. when every srcentryid failed to parse, means there is nothing
        // to save.
        if (objs.length == 0) {
            return;
        }
        for (DynamicObject obj : objs) {
            obj.set("project", projectId);
        }
        PdsCommonUtils.saveDynamicObjects(objs);
    }

    /**
     * Same flow as updateApplyItemStatus, but it targets src_demandf7two records whose id is the
     * row's fbasedataid.id.
     */
    public static void updateDemandItemStatus(DynamicObject sceneObj, long projectId) {
        DynamicObjectCollection rows = sceneObj.getDynamicObjectCollection("decisionitem");
        if (rows.size() == 0) {
            return;
        }
        Set<Long> ids = rows.stream().map(e -> e.getLong("fbasedataid.id")).collect(Collectors.toSet());
        QFilter qfilter = new QFilter("id", "in", ids);
        DynamicObject[] objs = BusinessDataServiceHelper.load("src_demandf7two", "project", qfilter.toArray());
        if (objs.length == 0) {
            return;
        }
        for (DynamicObject obj : objs) {
            obj.set("project", projectId);
        }
        PdsCommonUtils.saveDynamicObjects(objs);
    }

    /**
     * 统计方案金额.
     * 
     * @param items
     *            方案分录
     * @param properties
     *            金额字段
     * @return 金额合计
     */
    public static BigDecimal sumSceneAmount(DynamicObjectCollection items, String properties) {
        // Each row's fbasedataid object supplies the amount under the given property, summed from
        // zero. For example, amounts 10 and 5.5 give 15.5, and an empty collection gives 0.
        return items.stream().map(col -> col.getDynamicObject("fbasedataid")).map(dataObj -> dataObj.getBigDecimal(properties)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
    
    /**
     * 根据物料丛数据库中查询数据累加金额.
     * 
     * @param sceneObj 方案表单对象
     * @param properties 字段名称
     * @param materialMap 物料库查询结果
     * @return 金额合计
     */
    public static BigDecimal sumSceneAmountByDb(DynamicObject sceneObj, String properties, Map<Long, DynamicObject> materialMap) {
        DynamicObjectCollection items = sceneObj.getDynamicObjectCollection("decisionitem");
        BigDecimal sumAmount = BigDecimal.ZERO;
        for (DynamicObject item : items) {
            // Rows whose fbasedataid.id has no entry in materialMap add nothing; e.g. ids 1 and 2
            // with only 1 in the map at amount 8 give 8.
            DynamicObject obj = materialMap.get(item.getLong("fbasedataid.id"));
            if (Objects.nonNull(obj)) {
                sumAmount = sumAmount.add(obj.getBigDecimal(properties));
            }
        }
        return sumAmount;
    }

    /**
     * Returns the distinct primary keys of category2 on each row's fbasedataid, skipping rows
     * where either object is null.
     */
    public static Object[] getCategoryIds(DynamicObjectCollection items) {
        return items.stream().map(col -> Optional.ofNullable(col.getDynamicObject("fbasedataid")).map(dataObj -> dataObj.getDynamicObject("category2")).map(DataEntityBase::getPkValue).orElse(null)).filter(Objects::nonNull).distinct()
                .toArray();
    }

    /**
     * Returns the categories of the selected rows that appear on exactly one row of the whole
     * collection.
     */
    public static Set<Object> getDeleteCategoryIdSet(DynamicObjectCollection rows, int[] indexes) {
        Set<Object> ids = new HashSet<>(16);
        List<Object> categoryIds = rows.stream()
                .map(row -> Optional.ofNullable(row.getDynamicObject("category2")).map(DataEntityBase::getPkValue).orElse(null))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        for (int index : indexes) {
            DynamicObject category = ((DynamicObject)rows.get(index)).getDynamicObject("category2");
            if (!Objects.isNull(category)) {
                // i counts how many rows hold this category: the first match adds it and any
                // further match removes it again. For example, row categories A, B, A with indexes
                // 0 and 1 give {B}, because A occurs twice.
                int i = 0;
                // 仅被一行引用的品类才可删除
                for (Object categoryId : categoryIds) {
                    if (Objects.equals(categoryId, category.getPkValue())) {
                        ids.add(categoryId);
                        if (i > 0) {
                            ids.remove(categoryId);
                        }
                        i++;
                    }
                }
            }
        }
        return ids;
    }

    public static QFilter getCategoryFilter(DynamicObjectCollection rows) {
        // Filter on the distinct non-null category2 keys of the rows; with no categories the in
        // list is empty.
        Object[] ids = rows.stream().map(row -> Optional.ofNullable(row.getDynamicObject("category2")).map(DataEntityBase::getPkValue).orElse(null)).filter(Objects::nonNull).distinct().toArray();
        return new QFilter("id", "in", ids);
    }

    /**
     * Fills an extension context with the bill, its entryentity rows, and the bill currency and
     * purchasing org ids. It also passes the field names the handler should read for currency,
     * material, unit and entry org, then runs the demand reference-price handler on it.
     */
    public static void updateReferPrice(DynamicObject obj) {
        ExtPluginContext context = new ExtPluginContext();
        context.setBillObj(obj);
        context.setRows(obj.getDynamicObjectCollection("entryentity").toArray(new DynamicObject[0]));
        context.getParamMap().put("currency", obj.getLong("currency.id"));
        context.getParamMap().put("fieldnamecurrency", "currency.id");
        context.getParamMap().put("fieldnamematerial", "material1.id");
        context.getParamMap().put("fieldnameunit", "unit2.id");
        context.getParamMap().put("purorg", obj.getLong("org.id"));
        context.getParamMap().put("orgfieldname", "entryorg");
        PdsPurlistUtils.executeReferPrice("ISrcReferPriceHandler_demand", context, false);
    }
    
    /**
     * 寻源需求下推后，单据实现自定义扩展.
     *
     * @param opKey 操作标识
     * @param projectIdSet 项目id集合
     */
    public static void afterPushOperationExt(String opKey, Set<Long> projectIdSet) {
        ExtPluginContext context = new ExtPluginContext();
        StringBuilder numberSb = new StringBuilder();
        // The plugin number is built as src_demand_<opKey>_after, e.g. opKey x gives
        // src_demand_x_after, and the collected project ids are passed as the ids to handle.
        numberSb.append("src_demand").append('_').append(opKey).append("_after");
        context.setHandleIds(projectIdSet);
        context.setPluginNumber(numberSb.toString());
        //寻源需求拆分下推单据后，自定义扩展统一扩展单据
        ExtPluginFactory.executeExtplugin(numberSb.toString(), context, true);
    }
}
