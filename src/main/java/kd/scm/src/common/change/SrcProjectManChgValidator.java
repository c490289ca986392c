/*
 * Rejects a project-member change that has nothing to apply. After the shared checks for
 * src_projectman_chg pass, it requires a project and the change component. It then passes only if
 * a new project creator is named or at least one entry row has an isnew other than "0".
 */
package kd.scm.src.common.change;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.change.IDataValidateService;
import kd.scm.pds.common.change.ValidateEvent;
import kd.scm.pds.common.change.ValidateResult;
import kd.scm.src.common.util.SrcBidChangeUtil;

/**
 * 
 * <p>单据变更-项目成员变更：变更内容校验
 *
 */
public class SrcProjectManChgValidator implements IDataValidateService {

	private static final long serialVersionUID = 1L;

	@Override
	public ValidateResult validate(ValidateEvent validateEvent) {
		ValidateResult result = SrcBidChangeUtil.commonValidate(validateEvent, "src_projectman_chg");
		if (!result.isSuccess()) {
			return result;
		}
		DynamicObject projectObj = result.getProjectObj();
		//校验项目
		if (null == projectObj) {
			// Fails without a message when the project is missing.
			result.setSuccess(false);
			return result;
		}
		//校验组件
		DynamicObject proManChgObj = result.getChgCompObj();
		if (null == proManChgObj) {
			return getUnSuccedResult(result, "");
		}
        final DynamicObject newProjectCreator = proManChgObj.getDynamicObject("newprojectcreator");
        final DynamicObjectCollection proManChgObjRows = proManChgObj.getDynamicObjectCollection("entryentity");
        // Rows marked "0" are unchanged, and any other mark (update, delete or add) counts as a
        // change.
        final boolean isChanged = proManChgObjRows.stream().anyMatch(e -> !"0".equals(e.getString("isnew")));
        if (Objects.isNull(newProjectCreator) && !isChanged) {
            return getUnSuccedResult(result, ResManager.loadKDString("变更单没有变化，不允许提交。", "SrcProjectManChgValidator_0", "scm-src-common", new Object[0]));
        }
		result.setSuccess(true);
		return result;
	}
	
}
