/*
 * Serves as a business-event plugin for supplier-encryption bills, working out who gets the
 * message and which page it links to. calculateUserIds loads every bill named by the event's
 * business keys. For each bill it merges the bill's listed supplier users with users resolved from
 * the supplier's business partner, and keys the result by bill id. buildBillUrl maps those same
 * ids to one list URL.
 */
package kd.scm.src.common.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.BizLog;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.pds.common.util.MessageUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsUrlUtil;

/**
 * 供应商加密 推送消息
 */
public class SrcSupEncryptSendMsg implements IEventServicePlugin {

	@Override
	public Map<String, List<Long>> calculateUserIds(KDBizEvent evt) {
		Map<String, List<Long>> userIdMaps = new HashMap<>(16);
		List<String> billIds = ((EntityEvent) evt).getBusinesskeys();
		// All bills load in one call, and each key is parsed with Long.parseLong, so a key that is
		// not numeric throws NumberFormatException before any bill is handled.
		DynamicObject[] objs = BusinessDataServiceHelper.load(
				billIds.stream().map(Long::parseLong).toArray(Long[]::new),
				BusinessDataServiceHelper.newDynamicObject(((EntityEvent) evt).getEntityNumber()).getDynamicObjectType());
		for (DynamicObject obj : objs) {
			// The sets are rebuilt for each bill, so users from one bill never leak into another
			// bill's list.
			Set<Long> userIds = new HashSet<>(16);
			Set<Long> bizPartnerIds = new HashSet<>(16);
			Set<Long> specialSupUserIds = new HashSet<>(16);
			DynamicObjectCollection supplierUsers = obj.getDynamicObjectCollection("supplieruser");
			specialSupUserIds
					.addAll(supplierUsers.stream().map(user -> user.getLong("fbasedataid.id")).collect(Collectors.toSet()));
			bizPartnerIds.add(BizPartnerUtil.getBizPartnerBySupplier(obj.getLong("supplier.id")));
			// The partner set holds only this bill's supplier partner, and the bill's listed users
			// are passed along with it.
			userIds.addAll(MessageUtil.getEnableAdminSupUserIdsByBizPartner(bizPartnerIds, specialSupUserIds));
            // This runs before the snapshot on the next line, so anything it puts into userIds
            // reaches the stored list.
            PdsCommonUtils.getSupUser(specialSupUserIds, userIds);
			// The map key is the primary key as a string, which matches the business-key strings
			// that buildBillUrl uses.
			userIdMaps.put(obj.getPkValue().toString(), new ArrayList<>(userIds));
			BizLog.log("supplier user ids: " + userIds.size());
		}
		return userIdMaps;
	}

	@Override
	public Map<String, String> buildBillUrl(KDBizEvent evt) {
		Map<String, String> urlMaps = new HashMap<>(16);
		List<String> billIds = ((EntityEvent) evt).getBusinesskeys();
		StringBuilder url = new StringBuilder();
		url.append(PdsUrlUtil.getListUrl("tnd_supencryptdetail"));
		// Every bill id maps to the same list URL of "tnd_supencryptdetail" rather than to a page
		// for that bill.
		billIds.forEach(billId -> urlMaps.put(billId, url.toString()));
		return urlMaps;
	}

}
