/*
 * Rejects a share change when the project's ratiotype is "9", unless the change template number is
 * "SYS041", and otherwise leaves the outcome to SrcBidChangeUtil.decisionIsAudit on the same
 * result.
 */
package kd.scm.src.common.change;

import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.change.IDataValidateService;
import kd.scm.pds.common.change.ValidateEvent;
import kd.scm.pds.common.change.ValidateResult;
import kd.scm.src.common.util.SrcBidChangeUtil;

public class SrcBidNumberValidateService implements IDataValidateService {

	private static final long serialVersionUID = 1L;

	@Override
	public ValidateResult validate(ValidateEvent validateEvent) {
		ValidateResult result = new ValidateResult();
		String ratioType = validateEvent.getObj().getString("project.ratiotype");
		String number = validateEvent.getObj().getString("template.number");
	
		// Ratiotype "9" with template "SYS041" goes on to the audit check, while ratiotype "9"
		// with any other template fails here with the message.
		if ("9".equals(ratioType) && !"SYS041".equals(number)) {
			result.setMessage(ResManager.loadKDString("本项目的定标份额分配方式为“不需要份额分配与控制”，不允许变更份额。", "SrcBidNumberValidateService_0", "scm-src-common", new Object[0]));
			result.setSuccess(false);
			return result;
		}
		SrcBidChangeUtil.decisionIsAudit(result, validateEvent.getObj());
		return result;
	}

}
