/*
 * Blocks a change once PdsNoticeSupUtil.isPublishNotice reports that the project's result notice
 * has been published.
 */
package kd.scm.src.common.change;

import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.change.IDataValidateService;
import kd.scm.pds.common.change.ValidateEvent;
import kd.scm.pds.common.change.ValidateResult;
import kd.scm.pds.common.util.PdsNoticeSupUtil;

public class SrcPublishNoticeManageValidator implements IDataValidateService {
	
	private static final long serialVersionUID = 1L;

	@Override
	public ValidateResult validate(ValidateEvent validateEvent) {
		ValidateResult result = new ValidateResult();
		// When no notice is published, the fresh result is returned untouched. Otherwise it is
		// passed to getUnSuccedResult with the message, and that same object is returned.
		if (PdsNoticeSupUtil.isPublishNotice(validateEvent.getObj().getDynamicObject("project"))) {
			getUnSuccedResult(result, ResManager.loadKDString("当前项目已发布结果公示(公告)，不允许变更。", "SrcPublishNoticeManageValidator_0", "scm-src-common", new Object[0]));
		}
		return result;
	}

}
