/*
 * Collects message recipients for a supplier invitation change. It loads the change record whose
 * bidchange points at the given bill. For each supplier entry it adds the entry's supplier-user
 * ids and the supplier's business partner to the caller's sets. Purchasing agents are skipped
 * unless agent messaging is enabled. getPkId returns the linked project's id rather than the
 * bill's own id.
 */
package kd.scm.src.common.event;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.pds.common.util.MessageUtil;
import kd.scm.pds.common.util.MultiBasedataUtils;

/**
 * 供应商邀请变更——发送消息
 *
 */
public class SrcInviteSupChgSendMeg extends SrcAbstractCommonSendMessage {
	@Override
	protected void getSpecialSupUserIds(DynamicObject obj, Set<Long> bizPartnerIds, Set<Long> specialSupUserIds) {
		// 供应商变更信息
		DynamicObject inviteSupChgObj = BusinessDataServiceHelper.loadSingle("src_invitesupplier_chg",
				"id,entrysupplier,entrysupplier.ispuragent,entrysupplier.supplier,entrysupplier.supplieruser",
				new QFilter[] { new QFilter("bidchange", "=", obj.getPkValue()) });
		// With no change record for this bill, both sets are left exactly as passed in.
		if (null == inviteSupChgObj) {
			return;
		}
		boolean isSendMsgAgentSupUser = MessageUtil.isSendMsgAgentSupUser();
		// 供应商变更信息对应的供应商集合
		DynamicObjectCollection entrysuppliers = inviteSupChgObj.getDynamicObjectCollection("entrysupplier");
		for (DynamicObject entrysupplier : entrysuppliers) {
			// 配置参数未开启，如果是采购代理商，跳过处理
			if (!isSendMsgAgentSupUser && entrysupplier.getBoolean("ispuragent")) {
				continue;
			}
			// 转成long类型
			Set<Long> supUserIdSet = MultiBasedataUtils.getBasedataIdSet(entrysupplier, "supplieruser");
			specialSupUserIds.addAll(supUserIdSet);
			// Both targets are sets, so a supplier or user that appears in several entries is
			// counted once.
			bizPartnerIds.add(BizPartnerUtil.getBizPartnerBySupplier(entrysupplier.getLong("supplier.id")));
		}
	}

	@Override
	protected long getPkId(DynamicObject obj) {
		// 设置项目根据关联项目取
		return obj.getLong("project.id");
	}
}
