/*
 * Computes supplier recipients for a purchase notice. It builds the filter for validly invited
 * suppliers of the notice and drops purchasing-agent rows unless agent messaging is enabled.
 * SupplierUtil then fills the partner and supplier-user sets from the matching bid-open supplier
 * records.
 */
package kd.scm.src.common.event;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.MessageUtil;
import kd.scm.pds.common.util.SupplierUtil;

/**
 * 采购公告-发供应商 发消息类,用来按规则计算接受人的userid
 */
public class SrcNoticeSendMsgToSup extends SrcAbstractCommonSendMessage {

	/**
	 * @param obj
	 * @param bizPartnerIds 用户所属商务伙伴Id
	 * @param specialSupUserIds 特殊供应商用户主账号Id
	 */
	@Override
	protected void getSpecialSupUserIds(DynamicObject obj, Set<Long> bizPartnerIds, Set<Long> specialSupUserIds) {
		QFilter qfilters = SupplierUtil.getValidInviteSupplierFilter(SrmCommonUtil.getPkValue(obj), 0L);
		if(!MessageUtil.isSendMsgAgentSupUser()){
			qfilters.and("ispuragent","=","0");
		}
		
		// The filter must be complete before this call, because the agent condition is added to
		// the same QFilter object.
		SupplierUtil.getMsgUserIdsFromSupplier("src_bidopensupplier", qfilters, bizPartnerIds, specialSupUserIds);
	}

}
