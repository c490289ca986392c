/*
 * Validates a project-termination change before it is submitted. validate runs the shared change
 * check first and then requires the termination component to exist. Sourcing mode "1" passes at
 * once, while the re-sourcing modes need a new sourcing flow and a new name. isCompKeysMatch then
 * checks, for mode "2" with a different flow, that the two flows share at least one copyable
 * component.
 */
package kd.scm.src.common.change;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.pds.common.change.IDataValidateService;
import kd.scm.pds.common.change.ValidateEvent;
import kd.scm.pds.common.change.ValidateResult;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.copycompdata.SrcCopyCompDataUtils;
import kd.scm.src.common.util.SrcBidChangeUtil;

/**
 *变更流程校验 单据是否已添加寻源类型 校验如果是“重新寻源”，检查“寻源流程”是否存在相同的附加变更组件。
 *
 *
 */
public class SrcBidProjectEndValidateResource implements IDataValidateService {

    private static final long serialVersionUID = 8105048160440963722L;

    @Override
    public ValidateResult validate(ValidateEvent validateEvent) {
        ValidateResult result = SrcBidChangeUtil.commonValidate(validateEvent, "src_projectend");
        if (!result.isSuccess()) {
            return result;
        }
        DynamicObject endChgObj = result.getChgCompObj();
        // A missing component record means the bill has not been saved, so the user is asked to
        // save before submitting.
        if (null == endChgObj) {
            return getUnSuccedResult(result,
                    ResManager.loadKDString("请先保存单据后，再提交。", "SrcBidProjectEndValidateResource_0", "scm-src-common"));
        }
        // With "1" given as the fallback to object2String, mode "1" skips all re-sourcing checks.
        String issource = PdsCommonUtils.object2String(endChgObj.getString("issource"), "1");
        if ("1".equals(issource)) {
            return result;
        }
        if (null == endChgObj.getDynamicObject("srctype") || StringUtils.isBlank(endChgObj.getString("bidname"))) {
            return getUnSuccedResult(result, ResManager.loadKDString("重新寻源时，新寻源流程、新寻源名称不能为空。",
                    "SrcBidProjectEndValidateResource_1", "scm-src-common"));
        }
        // The original flow comes from the project linked to the component, and the target flow
        // comes from the component's own srctype.
        long sourceFlowId = endChgObj.getLong("project.srctype.id");
        long targetFlowId = endChgObj.getLong("srctype.id");
        return isCompKeysMatch(result, issource, sourceFlowId, targetFlowId);
    }

    /**
     * 检查新寻源流程与原寻源流程是否存在相同的可复制组件
     *
     * @param result   校验结果
     * @param issource 寻源方式
     * @param sourceFlowId 原寻源流程id
     * @param targetFlowId 新寻源流程id
     * @return 校验更新结果
     */
    public ValidateResult isCompKeysMatch(ValidateResult result, String issource, long sourceFlowId, long targetFlowId) {
        // Mode "3" and same-flow re-sourcing pass unchanged. Example: old flow keys {A,B}, new
        // flow keys {B,C} and copyable keys {B} give {B}, which passes; copyable keys {C} would
        // give an empty list and a failure.
        if ("2".equals(issource) && sourceFlowId != targetFlowId) {
            List<String> compKeysOld = TemplateUtil.getAllCompKeysFromFlow(sourceFlowId);
            List<String> compKeysNew = TemplateUtil.getAllCompKeysFromFlow(targetFlowId);
            List<String> compKeysPlugin = SrcCopyCompDataUtils.getValidCompKeyList();
            List<String> validCompKeys = PdsCommonUtils.getIntersectList(
                    PdsCommonUtils.getIntersectList(compKeysOld, compKeysNew), compKeysPlugin);
            if (validCompKeys.size() == 0) {
                result = getUnSuccedResult(result,
                        ResManager.loadKDString("新寻源流程与原流程不存在相同的组件，无法复制。", "SrcBidProjectEndValidateResource_2","scm-src-common"));
            }
        }
        return result;
    }
}
