/*
 * Copies competition data from a saved source project into the bill open in the parent page inside
 * one database transaction, then copies attachments as a separate step. The source project is
 * loaded by the current page's project id. The parent page's entity is placed on the shared
 * context as target, project and bill object before the shared copy utility runs.
 */
package kd.scm.src.common.copycompdata.comm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.src.common.copycompdata.SrcCopyCompDataUtils;

/**
 * 复制竞争数据
 */
public class SrcCopyCompBeginCopyData implements IExtPluginHandler {
    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        // TX.required joins a running transaction or opens one, and try-with-resources closes the
        // handle on every exit, so the rollback mark takes effect when an exception leaves the
        // block.
        try (TXHandle txHandle = TX.required()) {
            try {
                this.copyCompData(context);
            } catch (Exception e) {
                // The failure flag is set before rethrowing so the attachment step below never
                // runs for a failed copy.
                context.setSucced(false);
                txHandle.markRollback();
                throw new KDBizException(ExceptionUtil.getStackTrace(e));
            }
        }
        // Attachment copy runs after the transaction has closed, and only when the context still
        // reports success.
        if (context.isSucced()) {
            // 附件
            ExtPluginFactory.executeExtplugin(SrcCopyCompCopyBillAttach.class.getSimpleName(), context, true);
        }
    }

    /**
     * 加载源项目，复制竞争数据和头数据到父页面的单据
     *
     * @param context
     */
    private void copyCompData(ExtPluginContext context) {
        long projectId = context.getView().getModel().getDataEntity().getLong("project.id");
        DynamicObject sourceObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(projectId), "src_project");
        context.setSourceObj(sourceObj);
        DynamicObject targetObj = context.getView().getParentView().getModel().getDataEntity(true);
        context.setTargetObj(targetObj);
        context.setProjectObj(targetObj);
        context.setBillObj(targetObj);
        SrcCopyCompDataUtils.copyProjetCompAndHead(context);
    }
}
