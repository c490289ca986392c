package kd.scm.src.common.copycompdata.comm;

import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 复制单据附件：its simple name is the registry number of the steps that copy the bill attachments of a
 * copied project, run once the copy succeeded.
 */
public interface SrcCopyCompCopyBillAttach extends IExtPluginHandler {
}
