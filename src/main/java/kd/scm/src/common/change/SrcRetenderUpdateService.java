/*
 * Applies a "return for re-tender" change to a sourcing project. It reads the change bill's
 * src_retender component data and gives every tnd_tenderbill of the project the component's new
 * deadline. For bills listed in the component's entry rows, it also copies the istender and
 * isquote flags and raises their number by one. It then writes the same date as the project's
 * stop-bid date and logs a success message on the change bill, saving the bills before the
 * project.
 */
package kd.scm.src.common.change;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.util.SrcBidChangeUtil;

/**
 * @description：退回重新投标 数据业务接口实现类
 */
public class SrcRetenderUpdateService implements IDataHandleService {

	/**
	 * 序列化ID
	 */
	private static final long serialVersionUID = 1L;

    @Override
    public HandleResult handle(HandleEvent handleEvent) { 
        HandleResult result = new HandleResult();
    	// 变更单数据包
    	DynamicObject bidChangeObj = handleEvent.getObj();
    	// 加载变更组件的数据包
    	DynamicObject compObj = TemplateUtil
    			.getComponentData(bidChangeObj.getString("id"), "src_retender");
    	// Without component data nothing is loaded or saved, and the freshly built result is
    	// returned with no message and no log entry.
    	if (null == compObj) {
    		return result;
    	}
    	long projectId = bidChangeObj.getLong("project.id");
    	// 变更组件的服务报名的投标信息
    	DynamicObjectCollection rows = compObj.getDynamicObjectCollection("entryentity");
    	// 提取有投标的报名id
    	Set<Long> billIds = rows.stream().map(e -> e.getLong("tenderid.id")).collect(Collectors.toSet());
    	// 更新服务报名的投标标记
    	QFilter qfilter = new QFilter("project", "=", projectId);
    	DynamicObject[] billObjs = PdsCommonUtils.loadBillObjsByQFilter("tnd_tenderbill", qfilter);
    	for (DynamicObject billObj : billObjs) {
    		// The deadline goes onto every bill of the project, including those not listed in the
    		// component rows.
    		billObj.set("deadline", compObj.get("newstopbiddate"));
    		if (billIds.contains(SrmCommonUtil.getPkValue(billObj))) {
    			billObj.set("istender", compObj.get("istender"));
    			billObj.set("isquote", compObj.get("isquote"));
    			// Only listed bills reach this, for example a bill at 2 becomes 3 after this
    			// change is applied.
    			billObj.set("number", billObj.getInt("number") + 1);
    		}
    	}
    	PdsCommonUtils.saveDynamicObjects(billObjs);
    	// 更新项目投标截至日期
    	DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(projectId, "src_project_base");
    	// Keeps the project's stop-bid date equal to the deadline just written on the bills.
    	projectObj.set("stopbiddate", compObj.get("newstopbiddate"));
    	PdsCommonUtils.saveDynamicObjects(projectObj);
    	// 返回成功    
    	String message = ResManager
                .loadKDString("“退回重新投标”变更成功。", "SrcRetenderUpdateService_0", "scm-src-common");
    	result.setMessage(message);
        result.setSuccess(true);
        result.setMessage(message);
        handleLog(handleEvent, message);
        return result;
    }

    /**
     * Writes the message to the change bill's log through SrcBidChangeUtil.
     */
    private void handleLog(HandleEvent handleEvent, String message) {
        DynamicObject bidChange = handleEvent.getObj();
        SrcBidChangeUtil.log(bidChange, message);
    }

}
