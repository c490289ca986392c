/*
 * Applies a time change to a sourcing project and to the bills that copy its times. handle reads
 * the src_timechg component of the change bill, writes each non-null new reply, bid-closing,
 * opening and prequalification time onto the project, and saves it. When a new planned start is
 * given, it moves the planned start of the competitive bidding bill. A new bid-closing time is
 * pushed onto the project's tender and quote bills as their deadline. The outcome is logged on the
 * change bill.
 */
package kd.scm.src.common.change;

import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.pds.common.vie.PdsVieHelper;
import kd.scm.src.common.util.SrcBidChangeUtil;

public class SrcBidDateHandleService implements IDataHandleService {

    private static final long serialVersionUID = 5590641861813903534L;

    @Override
    public HandleResult handle(HandleEvent handleEvent) {
        // The failure text is only a preset; the normal path replaces it with the success text
        // before logging.
        String message = ResManager.loadKDString("寻源项目时间变更失败。", "SrcBidDateHandleService_3",
                "scm-src-common", new Object[] {});
        HandleResult result = new HandleResult();
        DynamicObject bidChangeObj = handleEvent.getObj();
        DynamicObject project = bidChangeObj.getDynamicObject("project");
        DynamicObject projectObj = BusinessDataServiceHelper.loadSingle("src_projectf7",
        		"id,stopbiddate,opendate,replydate,planopendate,aptitudedate",
                new QFilter[] { new QFilter("id", "=", project.getPkValue()) });
        //处理答复、截标、开标及资审截止时间
        DynamicObject compDataObj = TemplateUtil.getCompData(bidChangeObj, "src_timechg");
        Date newreplydate = compDataObj.getDate("newreplydate");
        if (null != newreplydate) {
        	projectObj.set("replydate", newreplydate);
        }
        Date newstopbiddate = compDataObj.getDate("newstopbiddate");
        if (null != newstopbiddate) {
        	projectObj.set("stopbiddate", newstopbiddate);
        }
        Date newopendate = compDataObj.getDate("newopendate");
        if (null != newopendate) {
        	projectObj.set("opendate", newopendate);
        }
        Date newAptitudeDate = compDataObj.getDate("newaptitudedate");
        if (null != newAptitudeDate) {
        	projectObj.set("aptitudedate", newAptitudeDate);
        }
        // The project is saved before the dependent bills, so its new times are stored even when
        // no later step applies.
        SaveServiceHelper.save(new DynamicObject[] {projectObj});
        Date newplanopendate = compDataObj.getDate("newplanopendate");
        Date planopendate = compDataObj.getDate("planopendate");
        //更改竞价单的预计开始时间
        if (null != newplanopendate) {
        	// The competitive bidding bill is loaded with the project's primary key, so it shares
        	// the project's id.
        	DynamicObject vieBillObj = BusinessDataServiceHelper.loadSingle(projectObj.getPkValue(),
                    "src_competebill");
        	vieBillObj.set("planopendate", newplanopendate);
        	vieBillObj.set("opendate", newplanopendate);
        	DynamicObjectCollection rows = vieBillObj.getDynamicObjectCollection("entryentity2");
        	for (DynamicObject row : rows) {
        		// Only rounds whose start equals the old planned time from the component are
        		// moved, and Objects.equals also matches when both are null. For example, with old
        		// 09:00 and new 10:00, a round at 09:00 becomes 10:00 while one at 11:00 stays.
        		if (Objects.equals(row.getDate("turnsopendate2"), planopendate)) {
        			row.set("turnsopendate2", newplanopendate);
        		}
        	}
			// The last round, as found by PdsVieHelper, also gets the new start in turnsopendate,
			// if such a round exists.
			DynamicObject turnsObj = PdsVieHelper.getLastVieTurnsObj(vieBillObj,null);
			if (Objects.nonNull(turnsObj)) {
				turnsObj.set("turnsopendate",newplanopendate);
			}
			SaveServiceHelper.save(new DynamicObject[] {vieBillObj});
		}
        //更改对应投标单、报价单的截标时间
        if (null != newstopbiddate) {
        	QFilter qFilter = new QFilter("project.id", "=", projectObj.getPkValue());
        	DynamicObject[] tenderObjs = BusinessDataServiceHelper.load("tnd_tenderbill", "deadline",new QFilter[] {qFilter});
        	for(DynamicObject tenderObj:tenderObjs) {
        		tenderObj.set("deadline", newstopbiddate);
        	}
        	SaveServiceHelper.save(tenderObjs);
        	DynamicObject[] quoteObjs = BusinessDataServiceHelper.load("tnd_quotebill", "deadline",new QFilter[] {qFilter});
        	for(DynamicObject quoteObj:quoteObjs) {
        		quoteObj.set("deadline", newstopbiddate);
        	}
        	SaveServiceHelper.save(quoteObjs);
        }
        
        result.setSuccess(true);
        message = ResManager.loadKDString("寻源项目时间变更成功。", "SrcBidDateHandleService_2",
                "scm-src-common", new Object[] {});
        result.setMessage(message);
        handleLog(handleEvent, message);
        return result;
    }
    
    public void handleLog(HandleEvent handleEvent,String message) {
        DynamicObject bidChange = handleEvent.getObj();
        SrcBidChangeUtil.log(bidChange, message);
    }
}
