/*
 * Checks the bill's bid status, then moves the bill and its current turn to evaluating, saves the
 * bill and sets a success message. The turn is changed through SrcVieFacade before the single
 * save.
 */
package kd.scm.src.common.vie;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.enums.SrcVieStatusEnums;
import kd.scm.pds.common.vie.PdsVieContext;

/**
 * 竞价取消: a vie that is bidding or paused ends now without its quotes being taken. The bill and
 * its current turn go to evaluating with the end date and the opinion; nothing is calculated.
 */
public class SrcVieTerminate implements ISrcVieTerminate {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(PdsVieContext context) {
        DynamicObject vieBillObj = context.getVieBillObj();
        if (vieBillObj == null) {
            // A missing vie bill ends the call silently, with no message and the succeed flag
            // untouched.
            return;
        }
        String bidStatus = vieBillObj.getString("bidstatus");
        if (!SrcVieStatusEnums.BIDDING.getValue().equals(bidStatus)
                && !SrcVieStatusEnums.PAUSED.getValue().equals(bidStatus)) {
            // Any other status fails with a message and leaves the bill unchanged.
            context.setSucced(Boolean.FALSE);
            context.setMessage(ResManager.loadKDString("只有竞价中或暂停的项目才能取消。", "SrcVieTerminate_0", "scm-src-common"));
            return;
        }
        vieBillObj.set("bidstatus", SrcVieStatusEnums.EVALUATING.getValue());
        vieBillObj.set("enddate", TimeServiceHelper.now());
        vieBillObj.set("opinion", context.getOpinion());
        SrcVieFacade.updateTurnsStatus(vieBillObj, null, SrcVieStatusEnums.EVALUATING.getValue(), null);
        SaveServiceHelper.save(new DynamicObject[] {vieBillObj});
        // Success sets only the message; the succeed flag keeps whatever value it had.
        context.setMessage(ResManager.loadKDString("竞价取消成功。", "SrcVieTerminate_1", "scm-src-common"));
    }
}
