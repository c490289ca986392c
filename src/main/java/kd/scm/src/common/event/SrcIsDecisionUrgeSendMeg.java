/*
 * Builds links and recipients for decision urge messages. buildBillUrl maps every business key to
 * a link on the decision form. calculateUserIds handles only the first key and treats it as a
 * project id. Its recipients are the project members whose business role number is SYS001, plus
 * the project creator.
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.util.PdsUrlUtil;

/**
 * 定标催办——发消息
 * 
 */
public class SrcIsDecisionUrgeSendMeg implements IEventServicePlugin {
	public Map<String, String> buildBillUrl(KDBizEvent evt) {
		Map<String, String> urlMaps = new HashMap<>(16);
		List<String> billIds = ((EntityEvent) evt).getBusinesskeys();
		for (String billId : billIds) {
			String url = PdsUrlUtil.getUrl("src_decision", billId);
			urlMaps.put(billId, url);
		}
		return urlMaps;
	}

	public Map<String, List<Long>> calculateUserIds(KDBizEvent evt) {
		Map<String, List<Long>> userIdMaps = new HashMap<>(16);
		// Only the first business key is used, and it must parse as a long or parseLong throws.
		String billId = ((EntityEvent) evt).getBusinesskeys().get(0);
		QFilter filter = new QFilter("project", "=", Long.parseLong(billId));
		String selectFields = "project.id,project.creator.id,bizrole.id,bizrole.number,bidder";
		DynamicObjectCollection rows = QueryServiceHelper.query("src_memberclarify", selectFields, filter.toArray());
		// A set merges a creator who is also a SYS001 member; for example, members 5 and 7 with
		// creator 5 give two ids.
		Set<Long> userIds = new HashSet<>(16);
		userIds.addAll(rows.stream().filter(row -> "SYS001".equals(row.getString("bizrole.number")))
				.map(row -> row.getLong("bidder")).collect(Collectors.toList()));
		// Every row belongs to the same project, so the first row supplies the creator; with no
		// member rows the list for the key is empty.
		if (rows.size() > 0) {
			userIds.add(rows.get(0).getLong("project.creator.id"));
		}
		userIdMaps.put(billId, new ArrayList<>(userIds));
		return userIdMaps;
	}
}
