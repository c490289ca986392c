/*
 * Rejects a project-information change whose new open type cannot be applied. Once
 * SrcBidChangeUtil.commonValidate passes, a non-empty new open type is refused if any
 * purchase-list row of the project has entry status "C". Otherwise the full src_project record is
 * loaded and, for new open types "2" and "4", checked for required and forbidden process nodes.
 * Type "4" also needs its src_compare node to be a sub-entry. Messages from all failed node checks
 * are joined into one result.
 */
package kd.scm.src.common.change;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.SubEntryType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.change.IDataValidateService;
import kd.scm.pds.common.change.ValidateEvent;
import kd.scm.pds.common.change.ValidateResult;
import kd.scm.src.common.util.SrcBidChangeUtil;
import kd.scm.src.common.util.SrcBidCompTplUtil;

/**
 * 寻源-项目信息变更-变更开标方式校验
 */
public class SrcProjectInfoChgOppenTypeValidator implements IDataValidateService {

    private static final long serialVersionUID = 1L;

    @Override
    public ValidateResult validate(ValidateEvent validateEvent) {
        ValidateResult result = SrcBidChangeUtil.commonValidate(validateEvent, "src_projectinfo_chg");
        if (!result.isSuccess()) {
            return result;
        }
        DynamicObject chgCompObj = result.getChgCompObj();
        // 若开标方式没有变化，则不验证
        String newOpenType = chgCompObj.getString("newopentype");
        // An empty new open type means the field is not being changed, so the result from
        // commonValidate is returned as is.
        if (!StringUtils.isNotEmpty(newOpenType)) {
            return result;
        }
        // 如果已开标，则校验不通过，不允许变更
        DynamicObject projectObj = result.getProjectObj();
        long projectId = SrmCommonUtil.getPkValue(projectObj);

        QFilter openedFilter = new QFilter("project.id", "=", projectId);
        openedFilter.and("entrystatus", "=", "C");
        if (QueryServiceHelper.exists("src_purlistf7", openedFilter.toArray())) {
            result.setMessage(ResManager.loadKDString("当前项目已开标，不允许变更开标方式。", "SrcProjectInfoChgOppenTypeValidator_0", "scm-src-common"));
            result.setSuccess(false);
            return result;
        }
        // 若开标方式变更为【先开技术后开商务】、【并行开技术标和商务标】，则需要进行开技术标和开商务标的控制
        // 查询项目的完整数据
        DynamicObject fullProjectObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(projectId), "src_project");
        // If the project cannot be loaded, the node checks are skipped and the change passes.
        if (fullProjectObj == null) {
            return result;
        }
        // Collects every node-check failure, so the user sees all of them together rather than
        // only the first.
        StringBuilder sb = new StringBuilder();
        if ("2".equals(newOpenType) || "4".equals(newOpenType)) {
            if (!SrcBidCompTplUtil.hasNode(fullProjectObj, "src_bidassess") || !SrcBidCompTplUtil.hasNode(fullProjectObj, "src_compare")) {
                sb.append(ResManager.loadKDString("当前流程没有开技术标节点和开商务标节点，开标方式不能为“先开技术后开商务”或“并行开技术标和商务标”。", "SrcProjectInfoChgOppenTypeValidator_1", "scm-src-common"));
            }
            // 若流程含评标节点，则不能为【先开技术后开商务】、【并行开技术标和商务标】
            if (SrcBidCompTplUtil.hasNode(fullProjectObj, "src_scorertask")) {
                sb.append(ResManager.loadKDString("当前流程含开标与评标节点，开标方式只能为“同时开技术标和商务标”或“价即开标(非密封报价)”。", "SrcProjectInfoChgOppenTypeValidator_2", "scm-src-common"));
            }
        }
        // 若开标方式变更为【并行开技术标和商务标】，则开商务标节点须为附属节点
        if ("4".equals(newOpenType)) {
            DynamicObject bizNode = SrcBidCompTplUtil.getCurrNode(fullProjectObj, "src_compare", false);
            // A missing node, or one whose entity type is not a SubEntryType, fails this check.
            // Example: type "4" with both open nodes present but a compare node that is a plain
            // entry yields only this message.
            if (bizNode == null || !(bizNode.getDataEntityType() instanceof SubEntryType)) {
                sb.append(ResManager.loadKDString("当前流程没有开商务标附属节点，开标方式不能为“并行开技术标和商务标”。", "SrcProjectInfoChgOppenTypeValidator_3", "scm-src-common"));
            }
        }
        if (sb.length() > 0) {
            result.setMessage(sb.toString());
            result.setSuccess(false);
        }
        return result;
    }
}
