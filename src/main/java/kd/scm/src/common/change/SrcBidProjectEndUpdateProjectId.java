/*
 * Runs after a project-termination change completes and, only when re-sourcing was chosen,
 * repoints the old project's records to the new project. handle reads the termination component of
 * the change bill. It returns an empty result with no updates when that component is missing or
 * its sourcing mode is neither "2" nor "3".
 */
package kd.scm.src.common.change;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;

/**
 * 项目终止，变更单完成，如果为[重新寻源]，更新原项目详情、需求关联表、需求推送表
 *
 */
public class SrcBidProjectEndUpdateProjectId implements IDataHandleService {

	private static final long serialVersionUID = 1L;

	@Override
	public HandleResult handle(HandleEvent handleEvent) {
		HandleResult result = new HandleResult();
		DynamicObject bidChangeObj = handleEvent.getObj();
		DynamicObject endChgObj = TemplateUtil.getComponentData(bidChangeObj.getString("id"), "src_projectend");
		if (endChgObj == null) {
			return result;
		}
		String issource = PdsCommonUtils.object2String(endChgObj.getString("issource"), "1");
		if (!("2".equals(issource) || "3".equals(issource))) {
			return result;
		}
		long projectId = bidChangeObj.getLong("project.id");
		long newProjectId = endChgObj.getLong("newproject.id");
		String newBillNo = endChgObj.getString("billno");

		// Skipped when the bill has no project (id 0) or when the new project is the same one,
		// since the updates would change nothing.
		if (projectId != 0 && newProjectId != projectId) {
			QFilter qfilters = new QFilter("project", "=", projectId);
			Map<String, Object> paramMap = new HashMap<String, Object>(4);
			paramMap.put("project", newProjectId);
			// 更新原项目详情
			PdsCommonUtils.updateObjectValue("src_detail", qfilters, paramMap);
			// 更新需求关联表
			PdsCommonUtils.updateObjectValue("src_demandf7two", qfilters, paramMap);
			// The map is reused, so projectno is added only now: src_detail and src_demandf7two
			// receive just the new project, while src_demandscene also receives the new bill
			// number.
			paramMap.put("projectno", newBillNo);
			// 更新需求推送表
			PdsCommonUtils.updateObjectValue("src_demandscene", qfilters, paramMap);
		}
		return result;
	}
}
