/*
 * Blocks submission of a bid-document change unless its change entries hold at least one new row.
 * The shared check SrcBidChangeUtil.commonValidate runs first against the "src_biddoc_chg"
 * component. Next, the project and that component's data from the event parameters must both be
 * present. Finally, the "entryentity" rows are inspected, and the first step that fails returns
 * the result at once.
 */
package kd.scm.src.common.change;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.change.IDataValidateService;
import kd.scm.pds.common.change.ValidateEvent;
import kd.scm.pds.common.change.ValidateResult;
import kd.scm.src.common.util.SrcBidChangeUtil;

/**
 * 招标文件变更无变化校验
 *
 */
public class SrcBidDocChgNoChangeValidator implements IDataValidateService{
	
	private static final long serialVersionUID = 1L;
	
	@Override
	public ValidateResult validate(ValidateEvent validateEvent) {
		
		// Any failure from the shared check is returned unchanged, so every later step can assume
		// it passed.
		ValidateResult result = SrcBidChangeUtil.commonValidate(validateEvent, "src_biddoc_chg");
		if(!result.isSuccess()){
			return result;
		}
    	
        // A missing project, or missing component data below, fails without setting a message.
        DynamicObject projectObj = (DynamicObject)validateEvent.getObj().get("project");
        
        if (null == projectObj) {
        	result.setSuccess(false);
            return result;
        }

        Map<String, Object> params = validateEvent.getParams();
        Object bidDocChgObj = params.get("src_biddoc_chg");
        if (null == bidDocChgObj) {
        	result.setSuccess(false);
            return result;
        }
        
        // Only the isnew flag of these rows decides the outcome, and one flagged row is enough:
        // three rows with one isnew true passes, while three rows all false fails.
        DynamicObjectCollection rows = ((DynamicObject)bidDocChgObj).getDynamicObjectCollection("entryentity");
        
        // row.count = 0
    	if (rows.size() == 0) {
    		// An empty entry list fails before the isnew check, so a change with no rows can never
    		// pass.
    		return getUnSuccedResult(result, ResManager.loadKDString("变更单分录为空,不允许提交。", "SrcBidDocChgNoChangeValidator_0", "scm-src-common", new Object[0]));
    	}
    	
    	// 判断变更分录是否有改变 
		boolean isChanged = rows.stream().anyMatch(e -> e.getBoolean("isnew"));
    	
		if (!isChanged) {
			return getUnSuccedResult(result, ResManager.loadKDString("变更单没有变化，不允许提交。", "SrcBidDocChgNoChangeValidator_1", "scm-src-common", new Object[0]));
    	}

		result.setSuccess(true);
        return result;

	}

}
