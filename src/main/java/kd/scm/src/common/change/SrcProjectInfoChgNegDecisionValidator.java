/*
 * Refuses a sourcing project information change while the project has a negotiation still in
 * progress, a submitted decision or a submitted batch decision. The shared commonValidate runs
 * first and provides the project. Audit operations skip the extra checks. The three queries run in
 * order, and the first one that finds a record returns a failure with the same message.
 */
package kd.scm.src.common.change;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.change.IDataValidateService;
import kd.scm.pds.common.change.ValidateEvent;
import kd.scm.pds.common.change.ValidateResult;
import kd.scm.src.common.util.SrcBidChangeUtil;

/**
 * @Description 项目信息变更前检查议价中、定标已提交、分批定标已提交的单据
 */
public class SrcProjectInfoChgNegDecisionValidator implements IDataValidateService {
	
	private static final long serialVersionUID = 1L;

	public ValidateResult validate(ValidateEvent validateEvent) {
		// 通用检查
		ValidateResult result = SrcBidChangeUtil.commonValidate(validateEvent, "src_projectinfo_chg");
		if (!result.isSuccess()) {
		    return result;
		}

        Map<String, Object> params = validateEvent.getParams();
        // With null params no opkey can be read, so all three checks run.
        if (params != null) {
            Object opKey = params.get("opkey");
            // An "audit" operation passes after the common checks alone.
            if ("audit".equals(opKey)) {
                return result;
            }
        }		
		DynamicObject projectObj = result.getProjectObj();
		long projectId = SrmCommonUtil.getPkValue(projectObj);
		// Each of the three checks reports the same message, so the user does not learn which kind
		// of bill blocked the change.
		if (existsNegotiating(projectId)) {
			result.setSuccess(false);
            result.setMessage(
                ResManager.loadKDString("项目存在议价中/定标已提交/分批定标已提交的业务单据，不允许寻源项目信息变更。",
                    "SrcProjectInfoChgNegDecisionValidator_0", "scm-src-common"));
			return result;
		}
		
		if (existsDecisionSubmitted(projectId)) {
			result.setSuccess(false);
			result.setMessage(
			    ResManager.loadKDString("项目存在议价中/定标已提交/分批定标已提交的业务单据，不允许寻源项目信息变更。",
			        "SrcProjectInfoChgNegDecisionValidator_0", "scm-src-common"));
			return result;
		}
		
		if (existsBatchDecisionSubmitted(projectId)) {
			result.setSuccess(false);
			result.setMessage(
			    ResManager.loadKDString("项目存在议价中/定标已提交/分批定标已提交的业务单据，不允许寻源项目信息变更。",
			        "SrcProjectInfoChgNegDecisionValidator_0", "scm-src-common"));
			return result;
		}
		// Success is set explicitly once none of the queries finds a record.
		result.setSuccess(true);
		return result;
	}
	
	/**
	 * @Description 是否有议价中的议价单
	 */
	private boolean existsNegotiating(long projectId) {
		QFilter filter = new QFilter("project", QCP.equals, projectId);
		// A negotiation bill of this project whose isquotebidopen is "0" counts as negotiation in
		// progress.
		filter.and("isquotebidopen", QCP.equals, "0");
		return QueryServiceHelper.exists("src_negotiatebill", filter.toArray());
	}

	
	/**
	 * @Description 是否有存在提交状态的定标单
	 */
	private boolean existsDecisionSubmitted(long projectId) {
		QFilter filter = new QFilter("id", QCP.equals, projectId);
		filter.and("billstatus", QCP.equals, BillStatusEnum.SUBMIT.getVal());
		return QueryServiceHelper.exists("src_decision", filter.toArray());
	}

	/**
	 * @Description 是否有存在提交状态的分批定标单
	 */
	private boolean existsBatchDecisionSubmitted(long projectId) {
		// A batch decision of this project in submitted status blocks the change.
		QFilter filter = new QFilter("project", QCP.equals, projectId);
		filter.and("billstatus", QCP.equals, BillStatusEnum.SUBMIT.getVal());
		return QueryServiceHelper.exists("src_batchdecision", filter.toArray());
	}
}
