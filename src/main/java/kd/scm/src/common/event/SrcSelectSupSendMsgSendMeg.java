/*
 * Collects message recipients for a supplier-selection bill by reading the bill's
 * "src_selectsupplier" component data and filling the two sets the caller passes in. It takes
 * users and business partners only from invited supplier rows, and leaves both sets unchanged when
 * there is no component data.
 */
package kd.scm.src.common.event;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.pds.common.util.MessageUtil;
import kd.scm.pds.common.util.TemplateUtil;

/**
 * 选定供应商 发送消息
 */
public class SrcSelectSupSendMsgSendMeg extends SrcAbstractCommonSendMessage {

	@Override
	protected void getSpecialSupUserIds(DynamicObject obj, Set<Long> bizPartnerIds, Set<Long> specialSupUserIds) {
		// The component data is looked up by the bill's primary key, so this step needs a bill
		// that has already been saved.
		DynamicObject selectSupplier = TemplateUtil.getComponentData(obj.getPkValue(), "src_selectsupplier",
				"src_supplier_select");
		if (Objects.isNull(selectSupplier)) {
			return;
		}
		boolean isSendMsgAgentSupUser = MessageUtil.isSendMsgAgentSupUser();
		DynamicObjectCollection rows = selectSupplier.getDynamicObjectCollection("entrysupplier");
		for (DynamicObject row : rows) {
			// A row is skipped when it is not invited, or when agent sending is off and the row is
			// marked ispuragent; with the setting on, agent rows are kept.
			if (!row.getBoolean("isinvite") || (!isSendMsgAgentSupUser && row.getBoolean("ispuragent"))) {
				continue;
			}
			DynamicObjectCollection supplierUsers = row.getDynamicObjectCollection("supplieruser");
			specialSupUserIds
					.addAll(supplierUsers.stream().map(user -> user.getLong("fbasedataid.id")).collect(Collectors.toSet()));
			// Each kept row adds its supplier's business partner, so two rows for one supplier add
			// only one entry to the set.
			bizPartnerIds.add(BizPartnerUtil.getBizPartnerBySupplier(row.getLong("supplier.id")));
		}
	}
}
