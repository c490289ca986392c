/*
 * Stops a bid change when its project has already published a result notice to suppliers, as
 * reported by PdsNoticeSupUtil.isNoticeSup. When no notice exists, the new result is returned as
 * created.
 */
package kd.scm.src.common.change;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.change.IDataValidateService;
import kd.scm.pds.common.change.ValidateEvent;
import kd.scm.pds.common.change.ValidateResult;
import kd.scm.pds.common.util.PdsNoticeSupUtil;

public class SrcNotifySupplierValidator implements IDataValidateService {
    
    private static final long serialVersionUID = 1L;
    
    public ValidateResult validate(ValidateEvent validateEvent) {
        ValidateResult result = new ValidateResult();
        DynamicObject bidChangeObj = validateEvent.getObj();
        DynamicObject projectObj = bidChangeObj.getDynamicObject("project");
        boolean isNotice = PdsNoticeSupUtil.isNoticeSup(projectObj);
        if(isNotice) {
            // Turns the result into a failure that carries the "result already announced" message.
            getUnSuccedResult(result, ResManager.loadKDString("当前项目已发布结果通知，不允许变更。", "SrcNotifySupplierValidator_0", "scm-src-common"));
        }
        return result;
    }
    
}
