/*
 * Builds a bid change bill through SrcBidChangeUtil in a fixed sequence: head, template entry,
 * change entries, save, then components.
 */
package kd.scm.src.common.change;

import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.util.SrcBidChangeUtil;

/**
 * 创建变更单：单头、模板分录、变更条件与处理分录，保存后再创建组件数据。
 * The context holds the project, the change template (sourceObj) and the head values under
 * "src_bidchange" in paramMap2; the saved bill is left in the context's billObj.
 */
public class SrcCreateBidChangeBill implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        // Each step works on the bill object held in the context, so the order of head, template
        // entry and change entries is kept.
        SrcBidChangeUtil.createBidChangeHead(context);
        SrcBidChangeUtil.createBidChangeTplEntry(context);
        SrcBidChangeUtil.createBidChangeEntry(context);
        // The components point at the bill by its id, so the bill is saved before they are made.
        PdsCommonUtils.saveDynamicObjects(context.getBillObj());
        SrcBidChangeUtil.createBidChangeComps(context);
    }
}
