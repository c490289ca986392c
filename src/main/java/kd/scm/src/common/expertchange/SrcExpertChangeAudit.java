/*
 * Applies an approved expert-change bill to its expert record. The change bill's "entrychange"
 * rows name the changed fields. Only header properties in that set are copied onto the expert, and
 * only entry tables in that set are merged row by row. The expert is saved in a transaction and
 * then becomes the context's bill object for later handlers.
 */
package kd.scm.src.common.expertchange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsMetadataUtil;

public class SrcExpertChangeAudit implements IExtPluginHandler {
    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        updateExpert(context);
    }

    /**
     * 专家信息变更审核通过更新专家库
     */
    public void updateExpert(ExtPluginContext context) {
        // 变更单
        DynamicObject expertChgObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(SrmCommonUtil.getPkValue(context.getBillObj())),
                "src_myexpertchg");
        // The expert comes from the change bill's "expert" reference, so the change bill must be
        // saved with that field set.
        long expertId = expertChgObj.getLong("expert" + ".id");
        // 专家
        DynamicObject expertObj = BusinessDataServiceHelper.loadSingle(expertId,
                "src_expert");
        // 变更明细
        DynamicObjectCollection chgRows = expertChgObj.getDynamicObjectCollection("entrychange");
        // When no change rows exist the expert is never saved and the context bill object stays
        // the change bill.
        if (chgRows.size() == 0) {
            return;
        }
        // Each fieldid keeps only the part before the first "|", so "a|b" becomes "a" and "c"
        // stays "c". Blank ids are dropped.
        Set<String> chgFieldSet = chgRows.stream().map(e -> PdsCommonUtils.object2String(e.get("fieldid"), "").split("\\|")[0]).filter(s -> !s.isEmpty()).collect(Collectors.toSet());
        List<String> properties = SrcExpertChangeUtils.getObjectProperties(expertObj);
        // Intersecting with the expert's own properties means a changed field that the expert
        // lacks is never copied.
        properties = PdsCommonUtils.getIntersectList(properties, chgFieldSet.stream().collect(Collectors.toList()));
        PdsCommonUtils.copyDynamicObjectValue(expertChgObj, expertObj, properties, Collections.emptySet(), -1);
        // This runs after the generic copy, so any value it sets overrides the copied one.
        setSpecialValue(expertChgObj, expertObj);
        List<String> entityKeys = PdsMetadataUtil.getEntityKey_namesByControlType("src_expert", "entryap");
        for (String entityKey : entityKeys) {
            String entryEntity = entityKey.split("\\|")[0];
            // An entry table is merged only when one of its changes was recorded as a fieldid
            // whose prefix is the table key.
            if (chgFieldSet.contains(entryEntity)) {
                mergeEntryRows(expertChgObj, expertObj, entryEntity);
            }
        }
        // Any failure in the save marks the transaction for rollback and is rethrown, so the
        // caller sees the error and nothing is committed.
        try (TXHandle h = TX.required()) {
            try {
                PdsCommonUtils.saveDynamicObjects(expertObj);
            } catch (Exception e) {
                h.markRollback();
                throw e;
            }
        }
        // Later handlers in the chain receive the saved expert in place of the change bill.
        context.setBillObj(expertObj);
    }

    public void setSpecialValue(DynamicObject expertObj, DynamicObject expertChgObj) {

    }

    /**
     * 合并单据体——以目标单为基准：删除源单中没有的分录，更新源单中也有的分录，新增源单中的新分录。
     *
     * @param sourceObj 源单
     * @param targetObj 目标单
     * @param entryEntity 单据体标识
     */
    private void mergeEntryRows(DynamicObject sourceObj, DynamicObject targetObj, String entryEntity) {
        // Change-bill entry rows hold the id of the expert row they came from in the field
        // "<entry>_entryid".
        String entryIdField = entryEntity + "_" + "entryid";
        // 源单单据体
        DynamicObjectCollection sourceRows = sourceObj.getDynamicObjectCollection(entryEntity);
        // 目标单单据体
        DynamicObjectCollection targetRows = targetObj.getDynamicObjectCollection(entryEntity);
        // An empty source table clears the target. The removal list is copied before removing from
        // the same collection.
        if (sourceRows.isEmpty()) {
            // 源单单据体为空目标单单据体全删
            targetRows.removeAll(new ArrayList<>(targetRows));
            return;
        }
        // 源单单据体根据列【原单分录内码】分类，原单分录内码大于0为已存在单据体，否则为新增单据体
        Map<Long, DynamicObject> sourceByTargetId = new HashMap<>(sourceRows.size()); // 目标分录id -> 源单分录
        List<DynamicObject> newSourceRows = new ArrayList<>();
        for (DynamicObject sourceRow : sourceRows) {
            long srcEntryId = sourceRow.getLong(entryIdField);
            // Example: source rows with entryid 5, 0 and 7 against target rows 5 and 6. Then 5 and
            // 7 are keyed and 0 is new. Target 6 is removed, 5 is updated and a row is added for
            // 0. Source 7 matches no target row and is dropped.
            if (srcEntryId > 0) {
                sourceByTargetId.put(srcEntryId, sourceRow);
            } else {
                newSourceRows.add(sourceRow);
            }
        }
        // 以目标单为基准，目标单有的源单中没有的分录删除
        List<DynamicObject> toRemove = new ArrayList<>();
        for (DynamicObject targetRow : targetRows) {
            if (!sourceByTargetId.containsKey(targetRow.getLong("id"))) {
                toRemove.add(targetRow);
            }
        }
        targetRows.removeAll(toRemove);
        // 以目标单为基准，目标单有的源单中也有的分录跟随源单更新
        List<String> entryProperties = SrcExpertChangeUtils.getEntryProperties((DynamicObject) sourceRows.get(0));
        for (DynamicObject targetRow : targetRows) {
            DynamicObject sourceRow = sourceByTargetId.get(targetRow.getLong("id"));
            if (null != sourceRow) {
                PdsCommonUtils.copyDynamicObjectValue(sourceRow, targetRow, entryProperties, Collections.emptySet(), -1);
            }
        }
        // 目标单没有的新增
        for (DynamicObject sourceRow : newSourceRows) {
            // New rows get fresh ids from addNew, and only the listed properties are copied into
            // them.
            DynamicObject newRow = targetRows.addNew();
            PdsCommonUtils.copyDynamicObjectValue(sourceRow, newRow, entryProperties, Collections.emptySet(), -1);
        }
    }
}
