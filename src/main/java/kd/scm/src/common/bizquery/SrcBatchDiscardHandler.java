/*
 * Plugin for the batch discard button. When rows of the entryentity grid are selected, it marks as
 * discarded each selected row that allows discarding and is not yet discarded, then shows how many
 * rows it changed.
 */
package kd.scm.src.common.bizquery;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.EntryGrid;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 批量弃标插件类
 */
public class SrcBatchDiscardHandler implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        // With no row selected, nothing is done and no message is shown.
        if (PdsCommonUtils.isSelectEntry(context.getView(), "entryentity")) {
            this.batchDiscard(context);
        }
    }

    /**
     * 根据选择的行，批量弃标
     *
     * @param context
     */
    public void batchDiscard(ExtPluginContext context) {
        EntryGrid entryGrid = (EntryGrid) context.getView().getControl("entryentity");
        int[] rowIndexs = entryGrid.getSelectRows();
        int count = 0;
        for (int i = 0; i < rowIndexs.length; i++) {
            DynamicObject row = (DynamicObject) context.getView().getModel().getEntryRowEntity("entryentity", rowIndexs[i]);
            // Rows that do not allow discarding, or are already discarded, are skipped and not
            // counted, so a second run over the same selection reports zero.
            if (!row.getBoolean("isdiscardbid") || row.getBoolean("isdiscarded")) {
                continue;
            }
            // The value is written through the view model at the grid index, so the form shows the
            // change.
            context.getView().getModel().setValue("isdiscarded", true, rowIndexs[i]);
            count++;
        }
        // The count includes only rows changed in this run.
        String message = String.format(ResManager.loadKDString("处理完成，已更新记录数：%1$s。", "SrcBatchDiscardHandler_0", "scm-src-common", new Object[0]), count);
        context.getView().showMessage(ResManager.loadKDString("批量弃标的", "SrcBatchDiscardHandler_1", "scm-src-common", new Object[0]),
                message, MessageTypes.Default);
    }

}
