/*
 * Notifies the suppliers reached by the latest batch publish of a bill. It reads the bill's
 * supplier-selection component and keeps invited rows with publish status "B". Only rows sharing
 * the most recent publish date are passed on. Their partner ids and listed users go to the base
 * class.
 */
package kd.scm.src.common.event;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.pds.common.util.MessageUtil;
import kd.scm.pds.common.util.TemplateUtil;

/**
 * @description: 批量发布供应商通知
 */
public class SrcBatchPublishSendMsg extends SrcAbstractCommonSendMessage {

    @Override
    protected void getSpecialSupUserIds(final DynamicObject obj,
                                        final Set<Long> bizPartnerIds,
                                        final Set<Long> specialSupUserIds) {
        DynamicObject selectSupObj = TemplateUtil.getComponentData(obj.getPkValue(),
                "src_selectsupplier",
                "src_supplier_select");
        if (Objects.isNull(selectSupObj)) {
            return;
        }
        DynamicObjectCollection rows = selectSupObj.getDynamicObjectCollection("entrysupplier");
        if (rows.size() == 0) {
            return;
        }

        // A row needs both isinvite and status "B". The emptiness checks around this step ensure
        // that max below always has an element.
        List<DynamicObject> supplierList = rows.stream()
                .filter(e -> e.getBoolean("isinvite")
                        && "B".equals(e.getString("publishstatus")))
                .collect(Collectors.toList());
        if (supplierList.size() == 0) {
            return;
        }

        // The latest date marks the current batch. With two rows on one day and one row on an
        // earlier day, only the two later rows are notified.
        DynamicObject supplierObj = supplierList.stream().max(
                (e1, e2) -> e1.getDate("publishdate").compareTo(e2.getDate("publishdate"))).get();
        Date publishdate = supplierObj.getDate("publishdate");
        boolean isSendMsgAgentSupUser = MessageUtil.isSendMsgAgentSupUser();
        for (DynamicObject row : supplierList) {
            if (!publishdate.equals(row.getDate("publishdate"))) {
                continue;
            }

            // Rows flagged ispuragent are skipped unless MessageUtil allows messages to agent
            // supplier users.
            if (!isSendMsgAgentSupUser && row.getBoolean("ispuragent")) {
                continue;
            }
            DynamicObjectCollection supplierUsers = row.getDynamicObjectCollection("supplieruser");
            specialSupUserIds.addAll(supplierUsers.stream().map(
                    user -> user.getLong("fbasedataid.id")).collect(
                    Collectors.toSet()));
            bizPartnerIds.add(
                    BizPartnerUtil.getBizPartnerBySupplier(row.getLong("supplier.id")));
        }
    }
}
