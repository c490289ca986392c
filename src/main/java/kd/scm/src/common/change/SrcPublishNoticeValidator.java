/*
 * Status check for a change to the winning-bid notice: the change is refused once PdsNoticeSupUtil
 * reports the project's result notice as published.
 */
package kd.scm.src.common.change;

import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.change.IDataValidateService;
import kd.scm.pds.common.change.ValidateEvent;
import kd.scm.pds.common.change.ValidateResult;
import kd.scm.pds.common.util.PdsNoticeSupUtil;

/**
 * 
 * <p>单据变更-发布中标公示单变更：状态校验
 * 
 *
 */
public class SrcPublishNoticeValidator implements IDataValidateService {

	private static final long serialVersionUID = 1L;

	@Override
	public ValidateResult validate(ValidateEvent validateEvent) {
		ValidateResult result = new ValidateResult();
		// The message is loaded under this class's own resource key. The result object given to
		// getUnSuccedResult is the one that is returned.
		if (PdsNoticeSupUtil.isPublishNotice(validateEvent.getObj().getDynamicObject("project"))) {
			String message = ResManager.loadKDString("当前项目已发布结果公示(公告)，不允许变更。", "SrcPublishNoticeValidator_0", "scm-src-common", new Object[0]);
			getUnSuccedResult(result, message);
		}
		return result;
	}
	
}
