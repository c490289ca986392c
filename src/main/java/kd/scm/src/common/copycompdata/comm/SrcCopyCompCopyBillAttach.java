/*
 * Copies the attachmentpanel attachments from the source bill to the target bill. Then, for each
 * entity key in the context, it copies the same panel's attachments between the matching
 * components of both bills.
 */
package kd.scm.src.common.copycompdata.comm;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.TemplateUtil;

/**
 * 复制单据附件：源单据附件面板的附件复制到目标单据，已复制组件的附件复制到目标单据的同一组件
 */
public class SrcCopyCompCopyBillAttach implements IExtPluginHandler {

	private static final long serialVersionUID = 1L;

	private static final String ATTACH_PANEL = "attachmentpanel";

	@Override
	public void process(ExtPluginContext context) {
		copyAttachments(context.getSourceObj(), context.getTargetObj());
		for (String compKey : context.getEntitykeys()) {
			DynamicObject sourceCompObj = TemplateUtil.getCompData(context.getSourceObj(), compKey);
			// A key with no source component is skipped. A missing target component is handled
			// inside copyAttachments, which then does nothing.
			if (null != sourceCompObj) {
				copyAttachments(sourceCompObj, TemplateUtil.getCompData(context.getTargetObj(), compKey));
			}
		}
	}

	/**
	 * Reads the source's attachment list by its entity name and primary key and uploads it under
	 * the target's. Nothing is uploaded when the list is empty.
	 */
	private void copyAttachments(DynamicObject sourceObj, DynamicObject targetObj) {
		if (null == targetObj) {
			return;
		}
		List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(
				sourceObj.getDataEntityType().getName(), sourceObj.getPkValue(), ATTACH_PANEL);
		if (attachments.size() > 0) {
			AttachmentServiceHelper.upload(targetObj.getDataEntityType().getName(), targetObj.getPkValue(),
					ATTACH_PANEL, attachments);
		}
	}
}
