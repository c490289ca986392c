/*
 * Finish step for the bidding bill: loads the project's bill, sets its bid status to EVALUATING,
 * stores the round's end date and opinion from the context, updates the turn status to EVALUATING
 * through SrcVieFacade, and hands the bill over under "viebill".
 */
package kd.scm.src.common.vie;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.enums.SrcVieStatusEnums;
import kd.scm.pds.common.vie.PdsVieContext;
import kd.scm.pds.common.vie.PdsVieHelper;

public class SrcVieFinishVieBill implements ISrcVieFinish {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(PdsVieContext context) {

        // 设置竞价单竞价状态
        DynamicObject vieBillObj = PdsVieHelper.getVieBillObj(context.getProjectId());
        vieBillObj.set("bidstatus", SrcVieStatusEnums.EVALUATING.getValue()); 

        // 某轮次竞价结束时间
        vieBillObj.set("enddate", context.getEndDate());
        vieBillObj.set("opinion", context.getOpinion());

        SrcVieFacade.updateTurnsStatus(vieBillObj, null, SrcVieStatusEnums.EVALUATING.getValue(), null);
        SrcVieFacade.setFinishData(context, "viebill", new DynamicObject[] {vieBillObj});
    }

}
