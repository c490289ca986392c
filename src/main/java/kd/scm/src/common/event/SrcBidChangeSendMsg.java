/*
 * Gathers recipients for a bill linked to a project from the src_bidopensupplier rows whose billid
 * is that project. Links point at the project id instead of the bill's own id.
 */
package kd.scm.src.common.event;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.pds.common.util.MessageUtil;

/**
 * @description: 公告变更通知
 */
public class SrcBidChangeSendMsg extends SrcAbstractCommonSendMessage {

    private static final Log log = LogFactory.getLog(SrcBidChangeSendMsg.class);

    @Override
    protected void getSpecialSupUserIds(final DynamicObject obj,
                                        final Set<Long> bizPartnerIds,
                                        final Set<Long> specialSupUserIds) {
        long projectId = obj.getLong("project.id");
        // A bill with no linked project adds no recipients, leaving both sets empty.
        if (projectId == 0L) {
            return;
        }
        QFilter filter = new QFilter("billid", "=", projectId);
        DynamicObject[] rows = BusinessDataServiceHelper.load("src_bidopensupplier",
                "ispuragent,suppliertype,supplier,supplieruser",
                new QFilter[] {filter});
        // Read once before the loop. When false, every row flagged ispuragent is skipped.
        boolean isSendMsgAgentSupUser = MessageUtil.isSendMsgAgentSupUser();
        for (DynamicObject row : rows) {
            if (!isSendMsgAgentSupUser && row.getBoolean("ispuragent")) {
                continue;
            }
            DynamicObjectCollection supplierUsers = row.getDynamicObjectCollection("supplieruser");
            specialSupUserIds.addAll(supplierUsers.stream().map(
                    user -> user.getLong("fbasedataid.id")).collect(
                    Collectors.toSet()));
            // Each row contributes its listed users directly, and its supplier's business partner
            // for the base class to expand.
            bizPartnerIds.add(
                    BizPartnerUtil.getBizPartnerBySupplier(row.getLong("supplier.id")));

        }
    }

    /**
     * Only the link's record id changes. buildBillUrl still keys the map by the bill's own pk, and
     * the form stays tnd_project.
     */
    @Override
    protected long getPkId(final DynamicObject obj) {
        return obj.getLong("project.id");
    }
}
