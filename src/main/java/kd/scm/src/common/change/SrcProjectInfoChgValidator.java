/*
 * Blocks submission of a project-information change that requests nothing new. Once
 * SrcBidChangeUtil.commonValidate passes, hasAnyChange compares each new field on the change
 * component with its current counterpart, using three small predicates. In each predicate, an
 * empty string or a non-positive number means no change was requested. The supplier count is
 * compared only when the new negotiation rule is "2", matching how SrcProjectInfoChgService
 * applies it.
 */
package kd.scm.src.common.change;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.change.IDataValidateService;
import kd.scm.pds.common.change.ValidateEvent;
import kd.scm.pds.common.change.ValidateResult;
import kd.scm.src.common.util.SrcBidChangeUtil;

/**
 * 寻源-项目信息变更-保存提交校验
 */
public class SrcProjectInfoChgValidator implements IDataValidateService {

    private static final long serialVersionUID = 1L;

    @Override
    public ValidateResult validate(ValidateEvent validateEvent) {
        ValidateResult result = SrcBidChangeUtil.commonValidate(validateEvent, "src_projectinfo_chg");
        if (!result.isSuccess()) {
            return result;
        }
        DynamicObject compObj = result.getChgCompObj();
        // 校验是否有变化
        if (!hasAnyChange(compObj)) {
            return getUnSuccedResult(result,
                    ResManager.loadKDString("变更单没有变化，不允许提交。", "SrcProjectInfoChgValidator_0", "scm-src-common"));
        }
        result.setSuccess(true);
        return result;
    }

    private boolean hasAnyChange(DynamicObject compObj) {
        // Checks stop at the first field found changed, so later fields are not read once an
        // earlier one differs.
        if (isStringChanged(compObj.getString("newbidname"), compObj.getString("bidname")) ||
            isStringChanged(compObj.getString("newtendency"), compObj.getString("tendency")) ||
            isStringChanged(compObj.getString("newopentype"), compObj.getString("opentype")) ||
            isStringChanged(compObj.getString("newdecisiontype"), compObj.getString("decisiontype")) ||
            isStringChanged(compObj.getString("newtaxtype"), compObj.getString("taxtype"))) {
            return true;
        }
        long newNegSchemeId = SrmCommonUtil.getPkValue(compObj.getDynamicObject("newnegscheme"));
        long oldNegSchemeId = SrmCommonUtil.getPkValue(compObj.getDynamicObject("negscheme"));
        // 只要有一个变化就返回true
        if (isFkChanged(newNegSchemeId, oldNegSchemeId) ||
                isStringChanged(compObj.getString("newnegotiaterule"), compObj.getString("negotiaterule"))) {
            return true;
        }
        String newNegRule = compObj.getString("newnegotiaterule");
        if (StringUtils.isNotEmpty(newNegRule) && StringUtils.equals("2", newNegRule) &&
                isIntChanged(compObj.getInt("newtopsupplier"), compObj.getInt("topsupplier"))) {
            return true;
        }
        long newExtFilterId = SrmCommonUtil.getPkValue(compObj.getDynamicObject("newextfilter"));
        long oldExtFilterId = SrmCommonUtil.getPkValue(compObj.getDynamicObject("extfilter"));
        return isFkChanged(newExtFilterId, oldExtFilterId);
    }

    private boolean isStringChanged(String newValue, String oldValue) {
        // An empty new value, or one equal to the old value, is not a change. A set new value
        // still counts as changed when the old value is null.
        return StringUtils.isNotEmpty(newValue) && !newValue.equals(oldValue);
    }

    private boolean isFkChanged(long newId, long oldId) {
        // Clearing a reference can never count as a change here, since a new id of 0 is rejected
        // before any comparison.
        return newId > 0 && newId != oldId;
    }

    private boolean isIntChanged(int newValue, int oldValue) {
        // The same rule applies to counts: a new value of 0 or less always means unchanged.
        return newValue > 0 && newValue != oldValue;
    }
}
