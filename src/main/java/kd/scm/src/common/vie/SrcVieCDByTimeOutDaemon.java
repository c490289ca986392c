/*
 * Polls a bidding project until it is no longer in the bidding state. Each pass rebuilds the
 * context from the project id and reads the remaining time. If time has run out while still
 * bidding, the bid is finished through SrcVieFacade.vieFinish. Otherwise the loop sleeps and
 * checks again.
 */
package kd.scm.src.common.vie;

import java.util.Date;

import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.pds.common.vie.PdsVieContext;
import kd.scm.pds.common.vie.PdsVieHelper;

/**
 * <p>【功能说明】时间到自动处理
 * <p>【实现】  剩余竞价时间不超过10s时每100毫秒刷新一次,否则按竞价刷新间隔(秒)刷新,竞价结束后退出
 */
public class SrcVieCDByTimeOutDaemon implements ISrcVieCDByTimeOut{
	private static final long serialVersionUID = 1L;

	@Override
	public void process(PdsVieContext view) {
		while(true){
			Date date = TimeServiceHelper.now();
			//每次按项目重新获取竞价上下文
			ISrcVieInitContext ctx = SrcVieFactory.getSrcVieInitContext();
			PdsVieContext context = ctx.createVieContext(view.getProjectId());
			context.setEndDate(date);
			//获取剩余竞价时间
			long restOfTime = PdsVieHelper.getRestOfTime(context);
			if(restOfTime <= 0 && BidStatusEnum.BIDDING.getVal().equals(context.getBidStatus())){
				//竞价时间已到且仍在竞价中,结束竞价
				SrcVieFacade.vieFinish(context);
			}
			if(!BidStatusEnum.BIDDING.getVal().equals(context.getBidStatus())){
				break;
			}
			long sleepTimes=0;
			
			// Example: with 8000 ms left the loop wakes every 100 ms; with 30000 ms left and a
			// refresh setting of 5 it wakes every 5000 ms.
			if(restOfTime<=10000){
				sleepTimes = 100;
			}else{
				//每隔X秒刷新一次
				sleepTimes = context.getSrcRefreshTimes()*1000;
			}
			try{
				//等待下次刷新
				Thread.sleep(sleepTimes);
			}catch (InterruptedException e){}
		}
	}
}
