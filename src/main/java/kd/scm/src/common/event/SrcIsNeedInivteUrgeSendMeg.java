/*
 * Builds links and recipients for the message about whether a sourcing project needs supplier
 * invitation. buildBillUrl maps every business key to a link on the project form. calculateUserIds
 * uses only the first key as the project id. It returns the project members whose business role
 * number is SYS001, plus the project creator, with duplicates removed.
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
 * 单据（采购项目）是否需要邀请供应商审核通过——发消息
 * 
 */
public class SrcIsNeedInivteUrgeSendMeg implements IEventServicePlugin {
	public Map<String, String> buildBillUrl(KDBizEvent evt) {
		Map<String, String> urlMaps = new HashMap<>(16);
		List<String> billIds = ((EntityEvent) evt).getBusinesskeys();
		for (String billId : billIds) {
			String url = PdsUrlUtil.getUrl("src_project", billId);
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
		// 采购人员的userid
		Set<Long> userIds = new HashSet<>(16);
		userIds.addAll(rows.stream().filter(row -> "SYS001".equals(row.getString("bizrole.number")))
				.map(row -> row.getLong("bidder")).collect(Collectors.toList()));
		// 项目的创建人userid
		if (rows.size() > 0) {
			// All rows share one project, so the creator is read from the first row; when no
			// member rows exist, no creator is added.
			userIds.add(rows.get(0).getLong("project.creator.id"));
		}
		// The map always holds exactly one entry, keyed by the first business key, and its list
		// may be empty.
		userIdMaps.put(billId, new ArrayList<>(userIds));
		return userIdMaps;
	}
}
