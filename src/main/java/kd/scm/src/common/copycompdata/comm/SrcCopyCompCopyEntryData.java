/*
 * Copies each configured entry collection of the source competition object into the target, row by
 * row, and starts the per-row follow-up plugins. For each entry key the target rows are cleared,
 * and the source rows are copied with fresh primary keys and sequence numbers starting at 1. The
 * context's current source and target rows are set before the cost-estimate plugin runs for
 * competition keys and before the after-copy plugin runs. The source-to-target id pairs recorded
 * here are what the after-copy plugin uses to rewrite references between copied rows.
 */
package kd.scm.src.common.copycompdata.comm;

import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.CollectionUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 复制竞争表体数据
 *
 */
public class SrcCopyCompCopyEntryData implements IExtPluginHandler {
    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        // 复制竞争表体数据
        this.copyCompEntryData(context);
    }

    /**
     * 复制竞争表体数据
     */
    protected void copyCompEntryData(ExtPluginContext context) {
        List<String> entryKeys = context.getEntryKeys();
        // 表体字段为空
        if (CollectionUtils.isEmpty(entryKeys)) {
            return;
        }
        for (String entryKey : entryKeys) {
            DynamicObjectCollection targetRows = context.getTargetCompObj().getDynamicObjectCollection(entryKey);
            // 清空目标中的原值
            targetRows.removeAll(targetRows);
            DynamicObjectCollection sourceRows = null;
            try {
                // An entry key that the source entity lacks throws here; that key is skipped and
                // its target entry is left empty.
                sourceRows = context.getSourceCompObj().getDynamicObjectCollection(entryKey);
            } catch (Exception e) {
                continue;
            }
            if (null == sourceRows || sourceRows.size() == 0) {
                continue;
            }
            // 复制字段
            List<String> propertiesList = (List<String>) context.getSceneEntitykeys().get(entryKey);
            // 添加本场景下的字段，全部复制
            if (null != propertiesList && propertiesList.size() > 0) {
                // 排除字段置空
                context.setExcludedFields(new HashSet<>());
                // When the scene lists fields, the exclusions become an empty set on the shared
                // context, so these fields are copied in full and later steps that read the
                // exclusions also see the empty set.
                context.setRowProperties(propertiesList);
            }
            int seq = 1;
            for (DynamicObject sourceRow : sourceRows) {
                // 参与单位表体中来源分录id大于0的行，不复制
                if ((context.getCurrentCompKey().equals("src_project_reference")
                        && sourceRow.getLong("srcentryid") > 0L) ||
                        // 已处理过的行，不复制
                        (null != context.getHandleIds() && context.getHandleIds().size() > 0
                                && context.getCompKeys().contains(context.getCurrentCompKey())
                                && context.getHandleIds().contains(sourceRow.getLong("id")))) {
                    // Skipped rows take no sequence number: with three source rows and the second
                    // one skipped, the target rows get seq 1 and 2.
                    continue;
                }
                DynamicObject targetRow = targetRows.addNew();
                // 设置主键
                PdsCommonUtils.setPrimaryKey(targetRow);
                // With no scene list, the field names are read once from the first target row's
                // entity type and reused for the remaining rows of this entry.
                if (null == propertiesList || propertiesList.size() == 0) {
                    // 获取字段名
                    propertiesList = (List<String>) targetRow.getDataEntityType().getProperties().stream()
                            .map(e -> e.getName()).collect(Collectors.toList());
                    context.setRowProperties(propertiesList);
                }
                PdsCommonUtils.copyDynamicObjectValue(sourceRow, targetRow, propertiesList, context.getExcludedFields(),
                        seq++);
                // 记录源行id与目标行id的对应关系
                if ("src_projectpackage".equals(context.getCurrentCompKey()) ||
                        context.getCompKeys().contains(context.getCurrentCompKey())) {
                    // Pairs are recorded for package rows and competition-key rows before the
                    // follow-up plugins run on this row.
                    context.getSourceId_targetIdMap().put(SrmCommonUtil.getPkValue(sourceRow),
                            SrmCommonUtil.getPkValue(targetRow));
                }
                // Both plugins below read the row pair from the context, so it has to be set
                // first.
                context.setSourceRow(sourceRow);
                context.setTargetRow(targetRow);
                // 复制成本测算
                if (context.getCompKeys().contains(context.getCurrentCompKey())) {
                    ExtPluginFactory.executeExtplugin(SrcCopyCompCopyEntryCostDetail.class.getSimpleName(), context,
                            true);
                }
                // 表体单据行数据复制完成，后置处理
                ExtPluginFactory
                        .executeExtplugin(SrcCopyCompCopyEntryDataAfter.class.getSimpleName(), context, true);
            }
        }
    }
}
