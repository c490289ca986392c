/*
 * Resumes a paused vie bill. Only the PAUSED status is accepted. The bill then returns to bidding,
 * pausestarttime is stamped with the current time, and the turn status is updated through
 * SrcVieFacade before the bill is saved. The outcome is reported through the context's message and
 * succeed flag.
 */
package kd.scm.src.common.vie;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.enums.SrcVieStatusEnums;
import kd.scm.pds.common.vie.PdsVieContext;

/**
 * 竞价启动
 *
 */
public class SrcVieRestart implements ISrcVieRestart {

    /**
     * 启动前校验
     * 只能启动暂停的竞价单
     * 记录启动的时间，作为计算暂停时间
     * 更新竞价单的状态为竞价中
     */
    @Override
    public void process(PdsVieContext context) {
        DynamicObject vieBillObj = context.getVieBillObj();
        if(vieBillObj == null){
            return;
        }
        //只能启动暂停的竞价单
        String bidStatus =  vieBillObj.getString("bidstatus");
        // Unlike the pause step, there is no fallback for a blank status; every status other than
        // PAUSED is rejected.
        if(!bidStatus.equals(SrcVieStatusEnums.PAUSED.getValue())){
            context.setSucced(Boolean.FALSE);
            context.setMessage(ResManager.loadKDString("不是暂停状态的无需启动。","SrcVieRestart_0","scm-src-common"));
            return;
        }

        //竞价状态变为竞价中，记录启动的时间
        vieBillObj.set("bidstatus", SrcVieStatusEnums.BIDDING.getValue());
        // This fills the field that the pause step cleared to null, recording when bidding
        // resumed.
        vieBillObj.set("pausestarttime",TimeServiceHelper.now());

        SrcVieFacade.updateTurnsStatus(vieBillObj,null,SrcVieStatusEnums.BIDDING.getValue(),null);

        //保存竞价单
        SaveServiceHelper.save(new DynamicObject[] { vieBillObj });
        context.setMessage(ResManager.loadKDString("竞价启动成功。","SrcVieRestart_2","scm-src-common"));
    }
}
