/*
 * Recomputes the award after a result, share or price change and brings dependent data in line
 * with it. handle loads the src_decision record whose key is the project id and runs ratio and
 * total calculation for the project. It then resets the notice flags on that record and saves it,
 * deletes and recreates contract entries from the same object, and finally logs the success
 * message on the change bill. The three protected steps receive their inputs only from handle, so
 * a subclass can override each one.
 */
package kd.scm.src.common.change;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.calc.SrcGlobalCalcContext;
import kd.scm.src.common.calc.ratio.SrcRatioFacade;
import kd.scm.src.common.calc.total.SrcTotalFacade;
import kd.scm.src.common.contract.SrcContractUtils;
import kd.scm.src.common.util.SrcBidChangeUtil;

/**
 * 
 * @Description 定标结果、份额、价格变更--变更后处理接口实现
 */
public class SrcBidNumResultChgAfterHandler implements IDataHandleService {


    private static final long serialVersionUID = 1L;

    @Override
    public HandleResult handle(HandleEvent handleEvent) {
        String message = ResManager.loadKDString("定标结果、份额和价格变更--变更后处理--综合计算失败。", "SrcBidNumResultChgAfterHandler_0", "scm-src-common", new Object[0]);

        HandleResult result = new HandleResult();
        // The result starts as failed and is set to success only after every step has returned.
        result.setSuccess(false);

        long projectId = SrmCommonUtil.getPkValue(handleEvent.getObj().getDynamicObject("project"));

        // Loaded once before calculation; the notice step and the contract step both work on this
        // same in-memory object.
        DynamicObject decisionObj = BusinessDataServiceHelper.loadSingle(projectId, "src_decision");

        // 综合计算
        syntheticalCalculate(projectId);

        // 重置中标通知书状态
        updateNoticeStatus(decisionObj);

        // 更新合同信息
        updateContractEntry(decisionObj);

        result.setSuccess(true);
        message = ResManager.loadKDString("定标结果、份额和价格变更--变更后处理--综合计算成功。", "SrcBidNumResultChgAfterHandler_1", "scm-src-common", new Object[0]);
        result.setMessage(message);

        // 处理日志
        handleLog(handleEvent, message);
        return result;
    }

    /**
     * 综合计算
     */
    protected void syntheticalCalculate(long projectId){
        SrcGlobalCalcContext globalContext = new SrcGlobalCalcContext();
        // The context marks the run as a change through "ischanged" and sets the
        // synthetic-calculation flag to 1 before both facades receive it.
        globalContext.getCustomMap().put("ischanged",true);
        globalContext.setIsAllowSynthCalc(1);

        // Ratio calculation runs first, then total calculation, both for src_decision of this
        // project with the same context and Boolean.FALSE as last argument.
        SrcRatioFacade.getInstance().calculate("src_decision", projectId, globalContext, Boolean.FALSE);
        SrcTotalFacade.getInstance().calculate("src_decision", projectId, globalContext, Boolean.FALSE);
    }

    /**
     * 更新中标通知书状态
     */
    protected void updateNoticeStatus(DynamicObject decisionObj){

        // isneedinvite is set to "1" and both notice flags are cleared before the save, resetting
        // the award's notice state.
        decisionObj.set("isneedinvite", "1");
        decisionObj.set("iswinnotice", Boolean.FALSE);
        decisionObj.set("isendnotice", Boolean.FALSE);

        PdsCommonUtils.saveDynamicObjects(decisionObj);
    }

    /**
     * 处理合同数据
     */
    protected void updateContractEntry(DynamicObject decisionObj){
        ExtPluginContext context = new ExtPluginContext();
        context.setBillObj(decisionObj);
        // Deletion runs before creation on the same context, which carries the decision object
        // just saved.
        SrcContractUtils.deleteContractEntry(context);

        SrcContractUtils.createContractEntry(context);
    }
    
    /**
     * 处理日志
     */
    public void handleLog(HandleEvent handleEvent, String message) {
    	// The log entry is written against the change bill, using the success message set in
    	// handle.
    	DynamicObject bidChange = handleEvent.getObj();
    	SrcBidChangeUtil.log(bidChange, message);
    }

}
