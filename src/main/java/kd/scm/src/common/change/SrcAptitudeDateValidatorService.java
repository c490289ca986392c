/*
 * Checks a sourcing-project time change before it is applied. Once the shared change validation
 * for the src_timechg component passes, it tests the new prequalification deadline against three
 * things: whether the project's prequalification is already open, the current time, and the
 * bid-closing time. Each failed rule appends its message to one buffer, so the user sees every
 * problem at once. The result is marked failed only if that buffer is non-empty.
 */
package kd.scm.src.common.change;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.pds.common.change.IDataValidateService;
import kd.scm.pds.common.change.ValidateEvent;
import kd.scm.pds.common.change.ValidateResult;
import kd.scm.pds.common.util.PdsAptitudeUtils;
import kd.scm.src.common.util.SrcBidChangeUtil;

public class SrcAptitudeDateValidatorService implements IDataValidateService {

    private static final long serialVersionUID = -2404236449167779325L;

    @Override
    public ValidateResult validate(ValidateEvent validateEvent) {
        ValidateResult result = SrcBidChangeUtil.commonValidate(validateEvent, "src_timechg");
        if (!result.isSuccess()) {
            return result;
        }
        DynamicObject compDataObj = result.getChgCompObj();
        Date aptitudeDate = compDataObj.getDate("newaptitudedate");
        // No new prequalification deadline means this change does not touch it, so the shared
        // validation result is returned as it is.
        if (null == aptitudeDate) {
            return result;
        }
        
        Date currentDate = TimeServiceHelper.now();
        Date stopBidDate = compDataObj.getDate("newstopbiddate");
        // When the bid-closing time is not being changed, the existing one is the bound that the
        // new deadline must precede.
        if (null == stopBidDate) {
            stopBidDate = compDataObj.getDate("stopbiddate");
        }
        StringBuilder message = new StringBuilder();
        if (PdsAptitudeUtils.isOpenApt(result.getProjectObj(), "isaptopen")) {
            message.append(ResManager.loadKDString("该项目已开资审标，请勿发起变更。", "SrcAptitudeDateValidatorService_0",
                    "scm-src-common", new Object[] {}));
        }
        // Equal times fail too, so a deadline of exactly now is rejected.
        if (!aptitudeDate.after(currentDate)) {
            message.append(String.format(ResManager.loadKDString("资审截止时间%1$s需晚于当前时间%2$s，请重新设置。", "SrcAptitudeDateValidatorService_1",
                    "scm-src-common", new Object[] {}),
                    DateUtil.date2str(aptitudeDate, "yyyy-MM-dd HH:mm:ss"),
                    DateUtil.date2str(currentDate, "yyyy-MM-dd HH:mm:ss")));
        }
        // before() is strict, so a deadline equal to the bid-closing time, e.g. both 10:00, is
        // rejected. With no closing time at all, this check is skipped.
        if (stopBidDate != null && !aptitudeDate.before(stopBidDate)) {
            message.append(String.format(ResManager.loadKDString("资审截止时间%1$s需早于投标截止时间%2$s，请重新设置。", "SrcAptitudeDateValidatorService_2",
                            "scm-src-common", new Object[] {}),
                            DateUtil.date2str(aptitudeDate, "yyyy-MM-dd HH:mm:ss"),
                            DateUtil.date2str(stopBidDate, "yyyy-MM-dd HH:mm:ss")));
        }
        if (message.length() > 0) {
            result.setSuccess(false);
            result.setMessage(message.toString());
        }
        return result;
    }

}
