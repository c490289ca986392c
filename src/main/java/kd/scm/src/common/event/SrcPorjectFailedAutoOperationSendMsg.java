/*
 * Provides the recipients and the link for an event on a sourcing project. calcUserIds reads the
 * project id from the first element of the event's JSON source. It returns the members of that
 * project who hold one fixed business role, plus the project creator, with no duplicates. buildUrl
 * links to the operation log record named by the first business key. When that key does not give a
 * positive id, it links to the operation log list instead.
 */
package kd.scm.src.common.event;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsUrlUtil;

public class SrcPorjectFailedAutoOperationSendMsg implements IEventServicePlugin {
	public List<Long> calcUserIds(KDBizEvent event) {
		String source = event.getSource();
		// The source must be a JSON array whose first element holds a project object that has an
		// id.
		JSONArray sourceArray = JSONArray.parseArray(source);
		JSONObject jsonObject = sourceArray.getJSONObject(0);
		JSONObject projectDyn = jsonObject.getJSONObject("project");
		Long projectId = projectDyn.getLong("id");
		QFilter qFilter = new QFilter("project", "=", projectId);
		// The creator is read from the fully loaded project record, not from the member rows, so
		// it is added even when no member matches.
		Long creator = (Long) BusinessDataServiceHelper.loadSingle(projectId, "src_project").getDynamicObject("creator").getPkValue();
		// 按固定业务角色过滤项目成员
		qFilter.and("bizrole", "=", Long.valueOf(773680364982926336L));
		DynamicObjectCollection clarifyRows = QueryServiceHelper.query("src_memberclarify", "bidder", qFilter.toArray());
		// Collecting into a set drops a creator who also holds the role.
		Set<Long> userIdsSet = clarifyRows.stream().map(row -> row.getLong("bidder")).collect(Collectors.toSet());
		userIdsSet.add(creator);
		return new ArrayList<>(userIdsSet);
	}

	public String buildUrl(KDBizEvent event) {
		String businesskey = ((EntityEvent) event).getBusinesskeys().get(0);
		long billId = PdsCommonUtils.object2Long(businesskey);
		// A key that converts to zero or less falls back to the list view.
		if (billId > 0L) {
			return PdsUrlUtil.getUrl("src_bizoperatelog", billId);
		}
		return PdsUrlUtil.getListUrl("src_bizoperatelog");
	}

}
