/*
 * Copies a new quote deadline from a bid change's "src_negotiate_timechg" component onto the
 * referenced negotiation bill and onto each of its supplier quote bills, then logs the outcome on
 * the bid change. handle reads the deadline and the negotiation id, updateDeadline sets the new
 * value and saves all the bills in a single transaction, and handleLog writes the success message.
 */
package kd.scm.src.common.change;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.util.SrcBidChangeUtil;
import kd.scm.src.common.util.SrcNegotiateChangeUtils;

/**
 * @Description 报价截止时间变更处理
 */
public class SrcNegotiateDeadlineChgService implements IDataHandleService {

	
	@Override
	public HandleResult handle(HandleEvent handleEvent) {
		String message = ResManager.loadKDString("报价截止时间变更失败。","SrcNegotiateDeadlineChgService_0", "scm-src-common");
		HandleResult result = new HandleResult();
		// If updateDeadline throws, the exception leaves handle and this result is never returned.
		result.setSuccess(false);
		// 获取变更单
		DynamicObject bidChangeObj = handleEvent.getObj();
		
		// 获取底表截止时间
		DynamicObject compDataObj = TemplateUtil.getCompData(bidChangeObj, "src_negotiate_timechg");
		// The same deadline value is written to the negotiation bill and to every quote bill.
		Date deadline = compDataObj.getDate("deadline");
		
		// 获取议价单
		long negotiateId = SrmCommonUtil.getPkValue(compDataObj.getDynamicObject("negotiate"));
		DynamicObject negotiateObj = BusinessDataServiceHelper.loadSingle(negotiateId,
				"src_negotiatebill");
		
		updateDeadline(negotiateObj, deadline);
		
		result.setSuccess(true);
		message = ResManager.loadKDString("报价截止时间变更成功。","SrcNegotiateDeadlineChgService_1", "scm-src-common");
		result.setMessage(message);
		handleLog(handleEvent, message);
		return result;
	}

	/**
	 * @Description 修改时间节点
	 * @param negotiateObj
	 * @param deadline
	 */
	private void updateDeadline(DynamicObject negotiateObj, Date deadline) {
		// 设置议价单截止时间
		negotiateObj.set("deadline", deadline);
		
		// 获取供应商报价单
		DynamicObject[] quotebillObjs = SrcNegotiateChangeUtils.getQuotebillObjs(negotiateObj);
		// 设置报价单截止时间
		for (DynamicObject quotebillObj : quotebillObjs) {
			quotebillObj.set("deadline", deadline);
		}
		// 保存
		try (TXHandle h = TX.required()) {
			try {
				SaveServiceHelper.save(new DynamicObject[] {negotiateObj});
				SaveServiceHelper.save(quotebillObjs);
			} catch (Exception e) {
				h.markRollback();
				throw new KDBizException(ExceptionUtil.getStackTrace(e));
			}
		}
	}

	/**
	 * Uses the bid change carried by the event as the log target.
	 */
	public void handleLog(HandleEvent handleEvent, String message) {
		DynamicObject bidChange = handleEvent.getObj();
		SrcBidChangeUtil.log(bidChange, message);
	}
}
