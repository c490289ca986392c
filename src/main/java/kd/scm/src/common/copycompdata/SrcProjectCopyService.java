/*
 * Copies a whole sourcing project. It loads the source src_project by the context's project id,
 * then inside one transaction creates the new project through the SrcProjectCopyHandler plugin and
 * copies its components and head with SrcCopyCompDataUtils. Any exception sets success to false,
 * marks the transaction for rollback and is rethrown as a KDBizException carrying the stack trace.
 * Attachments are copied by a separate plugin only after the transaction block has closed and only
 * while success is still true.
 */
package kd.scm.src.common.copycompdata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.src.common.change.SrcProjectCopyHandler;
import kd.scm.src.common.copycompdata.comm.SrcCopyCompCopyBillAttach;

public class SrcProjectCopyService implements IExtPluginHandler{
	
	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		DynamicObject sourceObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(context.getProjectId()), "src_project");
		context.setSourceObj(sourceObj);
		// 1.复制项目单据
        try (TXHandle h = TX.required()) {
            // Rollback is marked before the rethrow so the handle is closed in rollback state; the
            // attachment step below is then never reached.
            try {
                doCopyData(context);
            } catch (Exception e) {
                context.setSucced(false);
                h.markRollback();
                throw new KDBizException(ExceptionUtil.getStackTrace(e));
            }
        }
        if (context.isSucced()) {
        	ExtPluginFactory.executeExtplugin(SrcCopyCompCopyBillAttach.class.getSimpleName(),context,true);
        }
	}
	
	protected void doCopyData(ExtPluginContext context) {
		DynamicObject targetObj = createProject(context);
        // If createProject yields null, the component copy is skipped without an exception, so
        // process still reaches the attachment check with whatever success value the context
        // holds.
        if (null != targetObj) {
			context.setTargetObj(targetObj);
			context.setBillObj(targetObj);
			context.setProjectObj(targetObj);
			SrcCopyCompDataUtils.copyProjetCompAndHead(context);
		}
    }
	
	protected DynamicObject createProject(ExtPluginContext context) {
		String sourceType = context.getSourceObj().getString("srctype.sourcetype.number");
		long srctypeId = context.getSourceObj().getLong("srctype.id");
		// The source values are placed in the shared param map before the plugin runs. The method
		// then returns whatever projectObj the context holds afterwards, which may be null.
		context.getParamMap().put("sourcetype", sourceType);
		context.getParamMap().put("srctype", Long.valueOf(srctypeId));
		context.getParamMap().put("bidname", context.getSourceObj().getString("bidname"));
		context.getParamMap().put("billno", context.getSourceObj().getString("billno"));
		context.getParamMap().put("issource", "");
		context.getParamMap().put("version", Integer.valueOf(context.getSourceObj().getInt("version")));

		ExtPluginFactory.executeExtplugin(SrcProjectCopyHandler.class.getSimpleName(), context, true, SrcProjectCopyHandler.class.getName());
		return context.getProjectObj();
	}
	

}
