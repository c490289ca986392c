/*
 * Moves a vie bill from bidding to paused. The status and the remaining time from PdsVieHelper are
 * checked first, and a failed check only sets the context's failure flag and message. On success
 * the bill records the remaining time, the pause moment and the current valid amount, and clears
 * the added time and the resume stamp. The current turn's status is then updated through
 * SrcVieFacade and the bill is saved.
 */
package kd.scm.src.common.vie;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.enums.SrcVieStatusEnums;
import kd.scm.pds.common.util.SrcCompeteUtils;
import kd.scm.pds.common.vie.PdsVieContext;
import kd.scm.pds.common.vie.PdsVieHelper;

/**
 * 竞价暂停
 *
 */
public class SrcViePause implements ISrcViePause {

    /**
     * 暂停前校验 允许暂停的条件如下：
     * 1、竞价状态为竞价中
     * 2、剩余时间>0
     * 满足上面条件后执行以下动作：
     * 竞价状态为暂停
     * 记录当前剩余时间
     * 增加时间清空
     * 记录暂停时间
     * 暂停期间开始时间为空
     * 记录暂停时的金额
     */
    @Override
    public void process(PdsVieContext context) {
        DynamicObject vieBillObj = context.getVieBillObj();
        if(vieBillObj == null){
            return;
        }
        String bidStatus = vieBillObj.getString("bidstatus");
        // A null or blank status is treated as bidding, so such a bill can still pass the status
        // check.
        if(bidStatus == null || "".equals(bidStatus.trim())){
            bidStatus = SrcVieStatusEnums.BIDDING.getValue();
        }
        // Read before the checks; this moment becomes the recorded pausetime.
        Date currDate = TimeServiceHelper.now();
        //1、竞价状态为竞价中
        if(!bidStatus.equals(SrcVieStatusEnums.BIDDING.getValue())){
            context.setSucced(Boolean.FALSE);
            context.setMessage(ResManager.loadKDString("只有竞价中的项目才能暂停。","SrcViePause_0","scm-src-common"));
            return;
        }
        //2、剩余时间>0
        long restOfTime = PdsVieHelper.getRestOfTime(context);
        // A remaining time of zero or less means bidding is already over, so the pause is rejected
        // and nothing is written.
        if(restOfTime <= 0){
            context.setSucced(Boolean.FALSE);
            context.setMessage(ResManager.loadKDString("竞价时间已结束，无需暂停。","SrcViePause_1","scm-src-common"));
            return;
        }

        //竞价状态为暂停
        vieBillObj.set("bidstatus", SrcVieStatusEnums.PAUSED.getValue());
        //记录当前剩余时间
        vieBillObj.set("bidrestoftime",restOfTime);
        //增加时间清空
        vieBillObj.set("addtime", 0);
        //记录暂停时间
        vieBillObj.set("pausetime",currDate);
        //暂停期间开始时间为空
        vieBillObj.set("pausestarttime",null);
        //记录暂停时的金额
        Object amt = SrcCompeteUtils.getCurrentValidAmt(vieBillObj);
        // The amount comes from SrcCompeteUtils.getCurrentValidAmt on the bill; the operator's
        // opinion from the context is stored alongside it.
        vieBillObj.set("pauseamt",amt);
        vieBillObj.set("opinion",context.getOpinion());

        //更新当前轮次的状态为暂停中
        SrcVieFacade.updateTurnsStatus(vieBillObj,null,SrcVieStatusEnums.PAUSED.getValue(),null);

        //保存竞价单
        SaveServiceHelper.save(new DynamicObject[] { vieBillObj });
        // The success path sets only the message; the succeed flag keeps whatever value the
        // context already had.
        context.setMessage(ResManager.loadKDString("竞价暂停成功。","SrcViePause_3","scm-src-common"));
    }
}
