/*
 * Checks the new dates on a bid-timing change before it is accepted. After the shared check for
 * the "src_timechg" component passes, the method reads the new and current dates from that
 * component and compares them with one server "now", with the opening date and with the
 * qualification deadline. Unlike the early return for all-empty input, each rule appends to a
 * single message, so every broken rule is reported together. The result is marked failed only when
 * that message is non-empty, and the shared formatter sdf renders the times shown in the messages.
 */
package kd.scm.src.common.change;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.pds.common.change.IDataValidateService;
import kd.scm.pds.common.change.ValidateEvent;
import kd.scm.pds.common.change.ValidateResult;
import kd.scm.src.common.util.SrcBidChangeUtil;

/**
 *  验证：变更后的各时间设置是否合理。
 *  报名截止、投标截止、预计开标、预计竞价开始时间必须晚于当前时间；
 *  报名截止、投标截止、预计竞价开始时间必须早于开标时间；
 *  投标截止时间不能早于资审截止时间。
 *
 */
public class SrcBidDateNewBidStopDateValidateService implements IDataValidateService {

    private static final long serialVersionUID = 8963985215759737908L;

    @Override
    public ValidateResult validate(ValidateEvent validateEvent) {
        // The shared check returns a result that carries the project and the change component; any
        // failure it reports is passed on unchanged.
        ValidateResult result = SrcBidChangeUtil.commonValidate(validateEvent, "src_timechg");
        if(!result.isSuccess()) {
            return result;
        }

        // This component row holds both the current values (stopbiddate, opendate, aptitudedate)
        // and their "new" counterparts, so all comparisons below read from one object.
        DynamicObject bidDateObj = result.getChgCompObj();
        // Reading the time once means every "later than now" check compares against the same
        // instant.
        Date currentTime = TimeServiceHelper.now();
        Date newreplydate = bidDateObj.getDate("newreplydate");
        Date stopbiddate = bidDateObj.getDate("stopbiddate");
        Date newstopbiddate = bidDateObj.getDate("newstopbiddate");
        Date newopendate = bidDateObj.getDate("newopendate");
        Date newplanopendate = bidDateObj.getDate("newplanopendate");
        Date aptitudedate = bidDateObj.getDate("aptitudedate");
        Date newaptitudedate = bidDateObj.getDate("newaptitudedate");
        // Messages collect here instead of returning at the first violation, so one failed
        // validation lists every date that must be corrected.
        StringBuilder message = new StringBuilder();
        // This rejects only when all five new fields are null; for example, a change that sets
        // just newaptitudedate passes this gate and then meets only the qualification-deadline
        // rule.
        if(null == newreplydate && null == newstopbiddate && null == newopendate
                && null == newplanopendate && null == newaptitudedate) {
            return getUnSuccedResult(result,ResManager.loadKDString("报名截止时间/投标截止时间/预计开标时间/预计竞价开始时间 不能都为空。","SrcBidDateNewBidStopDateValidateService_16","scm-src-common",new Object[0]));
        }
        //时间必须晚于当前时间
        if(null != newreplydate && !newreplydate.after(currentTime)) {
            message.append(String.format(ResManager.loadKDString("报名截止时间(%1$s)不能早于当前时间(%2$s)，请重新设置。","SrcBidDateNewBidStopDateValidateService_17","scm-src-common",new Object[0]),sdf.format(newreplydate),sdf.format(currentTime)));
        }
        if(null != newstopbiddate && !newstopbiddate.after(currentTime)) {
            message.append(String.format(ResManager.loadKDString("投标截止时间(%1$s)不能早于当前时间(%2$s)，请重新设置。","SrcBidDateNewBidStopDateValidateService_18","scm-src-common",new Object[0]),sdf.format(newstopbiddate),sdf.format(currentTime)));
        }
        if(null != newopendate && !newopendate.after(currentTime)) {
            message.append(String.format(ResManager.loadKDString("预计开标时间(%1$s)不能早于当前时间(%2$s)，请重新设置。","SrcBidDateNewBidStopDateValidateService_24","scm-src-common",new Object[0]),sdf.format(newopendate),sdf.format(currentTime)));
        }
        if(null != newplanopendate && !newplanopendate.after(currentTime)) {
            message.append(String.format(ResManager.loadKDString("预计竞价开始时间(%1$s)不能早于当前时间(%2$s)，请重新设置。","SrcBidDateNewBidStopDateValidateService_20","scm-src-common",new Object[0]),sdf.format(newplanopendate),sdf.format(currentTime)));
        }
        //各项时间 必须早于开标时间

        Date opendate = newopendate != null ? newopendate : bidDateObj.getDate("opendate");
        if(opendate != null) {
            // !before also rejects equality, so a registration deadline equal to the opening time
            // is reported.
            if(null != newreplydate && !newreplydate.before(opendate)) {
                message.append(String.format(ResManager.loadKDString("报名截止时间(%1$s)不能晚于预计开标时间(%2$s)，请重新设置。","SrcBidDateNewBidStopDateValidateService_25","scm-src-common",new Object[0]),sdf.format(newreplydate),sdf.format(opendate)));
            }
            if(null != newstopbiddate && !newstopbiddate.before(opendate)) {
                message.append(String.format(ResManager.loadKDString("投标截止时间(%1$s)不能晚于预计开标时间(%2$s)，请重新设置。","SrcBidDateNewBidStopDateValidateService_26","scm-src-common",new Object[0]),sdf.format(newstopbiddate),sdf.format(opendate)));
            }
            if(null != newplanopendate && !newplanopendate.before(opendate)) {
                message.append(String.format(ResManager.loadKDString("预计竞价开始时间(%1$s)不能晚于预计开标时间(%2$s)，请重新设置。","SrcBidDateNewBidStopDateValidateService_27","scm-src-common",new Object[0]),sdf.format(newplanopendate),sdf.format(opendate)));
            }
        }
        //投标截止时间需要晚于资审截止时间
        Date aptidate = newaptitudedate != null ? newaptitudedate : aptitudedate;
        if(null != newstopbiddate && null != aptidate) {
            // before() lets equal times pass, so 12:00:00 against 12:00:00 is accepted. The
            // comparison uses newaptitudedate when set, otherwise aptitudedate as read.
            if(newstopbiddate.before( aptidate)) {
                // These two dates are formatted with DateUtil.date2str in the same pattern as sdf,
                // so every message shows times alike.
                message.append(String.format(ResManager.loadKDString("投标截止时间%1$s需晚于资审截止时间%2$s，请重新设置。","SrcBidDateNewBidStopDateValidateService_28","scm-src-common",new Object[0]),
                        DateUtil.date2str(newstopbiddate, "yyyy-MM-dd HH:mm:ss"),DateUtil.date2str(aptidate, "yyyy-MM-dd HH:mm:ss")));
            }
        }

        // With no message the result keeps the success state it got from the shared check.
        if(message.length()>0) {
            result.setSuccess(false);
            result.setMessage(message.toString());
        }
        return result;
    }
    /**
     * Static and shared by all calls; it formats dates only for the message text and plays no part
     * in the comparisons.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
}
