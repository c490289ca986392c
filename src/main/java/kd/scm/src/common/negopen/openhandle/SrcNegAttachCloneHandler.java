/*
 * At negotiation opening, this copies the attachments of every audited quote bill of the context's
 * project and turn onto the negotiation bill held in the context, and skips the clone call when no
 * such bill exists.
 */
package kd.scm.src.common.negopen.openhandle;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.attach.AttachmentUtils;
import kd.scm.src.common.negopen.ISrcNegOpenHandler;
import kd.scm.src.common.negopen.SrcNegOpenContext;

/**
 * 议标开标时，复制附件
 */
public class SrcNegAttachCloneHandler implements ISrcNegOpenHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcNegOpenContext context) {
        cloneQuotebillAttachs(context);
    }
    
    private void cloneQuotebillAttachs(SrcNegOpenContext context) {
        Set<String> srcBillIds = getSrcBillIds(context);
        if (null != srcBillIds && srcBillIds.size() > 0)
        AttachmentUtils.cloneAttachments("tnd_quotebill", srcBillIds, "src_negotiatebill", context.getNegBillObj(), null);
    }

    private Set<String> getSrcBillIds(SrcNegOpenContext context) {
        QFilter qfilters = new QFilter("project", "=", context.getProjectId());
        qfilters.and("turns", "=", context.getTurns());
        // Only audited quote bills supply attachments, so bills in any other state in the same
        // turn are ignored.
        qfilters.and("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        DynamicObjectCollection rows = QueryServiceHelper.query("tnd_quotebill", "id", qfilters.toArray());
        // Ids are collected as strings into a set, the form passed to the clone utility as its
        // source ids.
        return rows.stream().map(e -> e.getString("id")).collect(Collectors.toSet());
    }

}
