/*
 * Terminates the open member-clarification tasks of a project when it ends. handle reads the
 * project id, and updateMyTaskStatus loads the matching src_memberclarify records, marks them
 * terminated with scorestatus "4" and saves them in one call. handle then sets success with a
 * message and writes that message to the change-bill log.
 */
package kd.scm.src.common.change;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.enums.MyTaskStatusEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.util.SrcBidChangeUtil;

/**
 * 更新我的任务状态
 *
 */
public class SrcBidProjectEndHandleMyTaskStatus implements IDataHandleService{

	private static final long serialVersionUID = 4779904550923800796L;

	@Override
	public HandleResult handle(HandleEvent handleEvent) {
		HandleResult result = new HandleResult();
		
		DynamicObject bidChangeObj = handleEvent.getObj();
		// The project is read directly, so the change bill must reference one.
		long projectId = bidChangeObj.getDynamicObject("project").getLong("id");

		updateMyTaskStatus(projectId);
		String message = ResManager.loadKDString("变更成功", "SrcBidProjectEndHandleMyTaskStatus_0", "scm-src-common", new Object[0]);
		result.setSuccess(true);
		result.setMessage(message);
		
		// 处理日志
		handleLog(handleEvent, message);

		return result;
	}

	/**
	 * 关闭我的任务
	 * @param projectId
	 */
	public void updateMyTaskStatus(long projectId) {
		//查找状态不为已终止的我的任务
		QFilter qfilter = new QFilter("project", "=", projectId);
		// Records already terminated are excluded, so a rerun rewrites only tasks still open.
		qfilter.and("entrystatus", "!=", MyTaskStatusEnums.TERMINATED.getValue());
		// Only entrystatus and scorestatus are loaded, the two fields set below.
		DynamicObject[] myTaskObjs = BusinessDataServiceHelper.load("src_memberclarify", "entrystatus,scorestatus", qfilter.toArray());
		
		// With nothing to update the method returns without calling save.
		if(null == myTaskObjs || myTaskObjs.length == 0) {
			return;
		}
		
		for (DynamicObject myTaskObj : myTaskObjs) {
			myTaskObj.set("entrystatus", MyTaskStatusEnums.TERMINATED.getValue()); //已终止
			myTaskObj.set("scorestatus", "4");
		}
		
		// One save call covers every updated record.
		PdsCommonUtils.saveDynamicObjects(myTaskObjs);
	}

	/**
	 * 处理日志
	 */
	private void handleLog(HandleEvent handleEvent, String message) {
		DynamicObject bidChange = handleEvent.getObj();
		SrcBidChangeUtil.log(bidChange, message);
	}
}
