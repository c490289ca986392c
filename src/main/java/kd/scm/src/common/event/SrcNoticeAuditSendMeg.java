/*
 * Gathers supplier recipients for an audited notice, whose entity is quo_notice. When supscope is
 * 2, it collects the business partners of the suppliers listed on the notice. In any other case,
 * SupplierUtil fills both sets from the source bill named by srcbillid.
 */
package kd.scm.src.common.event;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.pds.common.util.SupplierUtil;

public class SrcNoticeAuditSendMeg extends SrcAbstractCommonSendMessage {

	/**
	 * @param sourceNotice 单据DynamicObject
	 * @param bizPartnerIds 用户所属商务伙伴Id
	 * @param specialSupUserIds 特殊供应商用户主账号Id
     */
	@Override
	protected void getSpecialSupUserIds(DynamicObject sourceNotice, Set<Long> bizPartnerIds, Set<Long> specialSupUserIds) {
		// With scope 2 only partner ids are added, and specialSupUserIds is left as passed in.
		if ("2".equals(sourceNotice.getString("supscope"))) {
			DynamicObjectCollection rows = sourceNotice.getDynamicObjectCollection("entryentity");
			for (DynamicObject row : rows) {
				bizPartnerIds.add(BizPartnerUtil.getBizPartnerBySupplier(row.getLong("supplier.id")));
			}
		} else {
			SupplierUtil.getMsgUserIdsFromSupplier(sourceNotice.getLong("srcbillid"), bizPartnerIds, specialSupUserIds);
		}
	}

	@Override
	protected String getEntityId() {
		return "quo_notice";
	}

}
