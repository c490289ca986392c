/*
 * Collects supplier recipients for a payment-management bill. A bill whose fee way number is
 * C020701 sends to no supplier. For any other fee way, each bid-open supplier record of the bill
 * adds its supplier-user ids and its supplier's business partner. Records marked as fee agents are
 * skipped unless agent messaging is enabled.
 */
package kd.scm.src.common.event;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.pds.common.util.MessageUtil;

/**
 * 支付管理——发消息
 *
 */
public class SrcPayManageSendMeg extends SrcAbstractCommonSendMessage {

    @Override
    protected void getSpecialSupUserIds(DynamicObject obj, Set<Long> bizPartnerIds, Set<Long> specialSupUserIds) {
        String feeWayNumber = obj.getString("feeway.number");
        // An early return leaves both sets unchanged, so no supplier receives the message.
        if (Objects.equals("C020701", feeWayNumber)) {
            return;
        }
        // 单据对应的竞价供应商过滤条件
        QFilter filter = new QFilter("billid", "=", obj.getPkValue());
        DynamicObject[] rows = BusinessDataServiceHelper.load("src_bidopensupplier", "isfeeagent,suppliertype,supplier,supplieruser", new QFilter[] { filter });
        boolean isSendMsgAgentSupUser = MessageUtil.isSendMsgAgentSupUser();
        for (DynamicObject row : rows) {
            // 处理采购代理商
            if (!isSendMsgAgentSupUser && row.getBoolean("isfeeagent")) {
                continue;
            }
            DynamicObjectCollection supplierUsers = row.getDynamicObjectCollection("supplieruser");
            // Each multi-select row yields its referenced supplier user id through fbasedataid.id.
            specialSupUserIds.addAll(
                supplierUsers.stream().map(user -> user.getLong("fbasedataid.id")).collect(Collectors.toSet()));
            // A supplier with several records adds its partner only once, because the target is a
            // set.
            bizPartnerIds.add(BizPartnerUtil.getBizPartnerBySupplier(row.getLong("supplier.id")));
        }
    }
}
