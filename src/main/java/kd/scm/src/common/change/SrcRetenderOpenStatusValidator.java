/*
 * Decides whether a change may return bids to suppliers for re-tendering. The checks run in order
 * and the first failure is returned: a project must be present, no src_decision record for it may
 * be at or past submitted, and its sourcing type must be one of four tendering types. When the
 * src_retender component exists, the allowed open statuses depend on its isreturnbid flag; without
 * the component, the fresh result is returned.
 */
package kd.scm.src.common.change;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.change.IDataValidateService;
import kd.scm.pds.common.change.ValidateEvent;
import kd.scm.pds.common.change.ValidateResult;
import kd.scm.pds.common.enums.BidOpenStatusEnums;
import kd.scm.pds.common.enums.SourceTypeEnums;

public class SrcRetenderOpenStatusValidator implements IDataValidateService{

	private static final long serialVersionUID = 1L;
	
	@Override
	public ValidateResult validate(ValidateEvent validateEvent) {
		ValidateResult result = new ValidateResult();
		//若本项目定标已提交或已审核，校验报错，不允许退回重新投标。
		DynamicObject projectObj = (DynamicObject)validateEvent.getObj().get("project");
		// Fails without a message when the change bill has no project.
		if (null == projectObj) {
			result.setSuccess(false);
			return result;
		}
		QFilter qfilter = new QFilter("id", "=", SrmCommonUtil.getPkValue(projectObj));
		// The decision lookup matches src_decision id against the project's primary key, and
		// accepts status values at or above the submitted value.
		qfilter.and("billstatus", ">=", BillStatusEnum.SUBMIT.getVal());
		if (QueryServiceHelper.exists("src_decision", qfilter.toArray())) {
			return getUnSuccedResult(result, ResManager.loadKDString("本项目定标单已提交或已审核，不允许退回重新投标。", "SrcRetenderOpenStatusValidator_4", "scm-src-common", new Object[0]));
		}
		Set<String> sourceTypeSet = SourceTypeEnums.getValues(new String[] {
				SourceTypeEnums.BID.getValue(),
				SourceTypeEnums.BID2.getValue(),
				SourceTypeEnums.BID3.getValue(),
				SourceTypeEnums.BID4.getValue()});
		String sourcetype = projectObj.getString("sourcetype.number");
		// The project's sourcetype number must be one of the four BID values collected above.
		if (!sourceTypeSet.contains(sourcetype)) {
			return getUnSuccedResult(result, ResManager.loadKDString("寻源方式必须为“招标/自主招标/定向招标/比选”，"
					+ "才允许退回重新投标。", "SrcRetenderOpenStatusValidator_5", "scm-src-common", new Object[0]));
		}
		DynamicObject compObj = getCompObj(validateEvent, "src_retender");
		if (null == compObj) {
			return result;
		}
		// When isreturnbid is set, a technical-open, business-open or fully-open status passes,
		// whatever the open order.
		if (compObj.getBoolean("isreturnbid")) {
			// 已开技术标、已开商务标或已开标后都可退回重新投标。
			String openStatus = projectObj.getString("openstatus");
			if (!BidOpenStatusEnums.TECOPEN.getValue().equals(openStatus)
					&& !BidOpenStatusEnums.BIZOPEN.getValue().equals(openStatus)
					&& !BidOpenStatusEnums.OPEN.getValue().equals(openStatus)) {
				return getUnSuccedResult(result, ResManager.loadKDString("已开技术标/已开商务标/已开标，"
						+ "才允许退回重新投标。", "SrcRetenderOpenStatusValidator_3", "scm-src-common", new Object[0]));
			}
			return result;
		}
		// 若需要退回供应商重新投标，仅开标方式为“先开技术标后开商务标”，且技术开标之后商务标未开标时，允许进行退回重新投标。
		String opentype = projectObj.getString("opentype"); 
		// Otherwise the open order must be "2" and the status must be technical-open only.
		// Re-tendering is therefore allowed only after technical bids are opened and before
		// business bids are opened.
		if (!"2".equals(opentype)) {
			return getUnSuccedResult(result, ResManager.loadKDString("开标顺序为先开技术后开商务，"
					+ "才允许退回重新投标。", "SrcRetenderOpenStatusValidator_1", "scm-src-common", new Object[0]));
		}
		String openstatus = projectObj.getString("openstatus");
		if (!BidOpenStatusEnums.TECOPEN.getValue().equals(openstatus)) {
			return getUnSuccedResult(result, ResManager.loadKDString("已开技术标、未开商务标，"
					+ "才允许退回重新投标。", "SrcRetenderOpenStatusValidator_2", "scm-src-common", new Object[0]));
		}
		return result;
	}
}
