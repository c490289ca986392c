/*
 * Extends a bid by adding the context's delay time to the bid bill's addtime field and saving the
 * bill, or does nothing when the context has no bid bill.
 */
package kd.scm.src.common.vie;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.vie.PdsVieContext;

/**
 * <p>【功能说明】延时实施
 */
public class SrcVieDelaytime implements ISrcVieDelaytime{

	@Override
	public void process(PdsVieContext context){
		DynamicObject vieBillObj=context.getVieBillObj();
		if(vieBillObj == null){
			return;
		}
		//获取竞价单原增加时间
		long addTime=vieBillObj.getLong("addtime");
		//获取竞价延时时间
		long delayTimes=context.getDelayTimes();
		vieBillObj.set("addtime", addTime+delayTimes);
		SaveServiceHelper.save(new DynamicObject[]{vieBillObj});
	}

}
