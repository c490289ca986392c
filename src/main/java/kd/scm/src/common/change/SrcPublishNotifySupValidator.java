/*
 * Status check for a change to the award notification: the change is refused once
 * PdsNoticeSupUtil.isNoticeSup reports that a result notification has been sent for the project.
 */
package kd.scm.src.common.change;

import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.change.IDataValidateService;
import kd.scm.pds.common.change.ValidateEvent;
import kd.scm.pds.common.change.ValidateResult;
import kd.scm.pds.common.util.PdsNoticeSupUtil;

/**
 * 
 * <p>单据变更-发布中标通知书变更：状态校验
 *
 */
public class SrcPublishNotifySupValidator implements IDataValidateService {

	private static final long serialVersionUID = 1L;

	@Override
	public ValidateResult validate(ValidateEvent validateEvent) {
		ValidateResult result = new ValidateResult();
		// Otherwise the fresh result is returned as it is. On refusal, the same object is returned
		// after being passed to getUnSuccedResult.
		if (PdsNoticeSupUtil.isNoticeSup(validateEvent.getObj().getDynamicObject("project"))) {
			getUnSuccedResult(result, ResManager.loadKDString("当前项目已发布结果通知，不允许变更。", "SrcPublishNotifySupValidator_0", "scm-src-common", new Object[0]));
		}
		return result;
	}
	
}
