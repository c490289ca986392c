/*
 * Carries out a return-for-re-tender change by unauditing the tender bills it lists. handle loads
 * the src_retender component by the change bill id and collects the tender bill ids from its entry
 * rows. It loads those tnd_tenderbill records and runs each one through every registered
 * ITndBillAuditHandler with the operation key unaudit. A success message is then written to the
 * change log.
 */
package kd.scm.src.common.change;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.tndaudit.ITndBillAuditHandler;
import kd.scm.pds.common.tndaudit.TndBillAuditContext;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.util.SrcBidChangeUtil;

/**
 * 
 * <p>单据变更-退回重新投标：反审核投标单
 *
 */
public class SrcRetenderUnauditService implements IDataHandleService {

	private static final long serialVersionUID = 1L;
	
	@Override
	public HandleResult handle(HandleEvent handleEvent) {
		HandleResult result = new HandleResult();
		DynamicObject bidChangeObj = handleEvent.getObj();		
		DynamicObject compObj = TemplateUtil.getComponentData(bidChangeObj.getString("id"), "src_retender");
		if (null == compObj) {
			// With no component there is nothing to undo, so the default result is returned and no
			// log entry is made.
			return result;
		}
		DynamicObjectCollection rows = compObj.getDynamicObjectCollection("entryentity");
		// The set removes duplicates, so a tender bill listed on several rows is unaudited only
		// once.
		Set<Long> billIds = rows.stream().map(e -> e.getLong("tenderid.id")).collect(Collectors.toSet());
		QFilter qfilter = new QFilter("id", "in", billIds);
		DynamicObject[] billObjs = PdsCommonUtils.loadBillObjsByQFilter("tnd_tenderbill", qfilter);
		for (DynamicObject billObj : billObjs) {
			TndBillAuditContext context = new TndBillAuditContext();
			context.setBillObj(billObj);
			context.setOperationKey("unaudit");
			// bidchange=1 in the parameter map marks the unaudit for the handlers as coming from a
			// bid change.
			context.getParamMap().put("bidchange", "1");
			doAuditOperation(context);
		}
		String message = ResManager.loadKDString("“退回重新投标”变更成功。", "SrcRetenderUnauditService_0", "scm-src-common", new Object[0]);
		result.setSuccess(true);
		result.setMessage(message);
		handleLog(handleEvent, message);
		return result;
	}
	
	private void doAuditOperation(TndBillAuditContext context) {
		// Handlers are looked up from ExtPluginFactory by the interface's simple name, and all of
		// them run in list order on the same context.
		List<ITndBillAuditHandler> handlers = ExtPluginFactory.getInstance()
				.getExtPluginInstancesSingle(ITndBillAuditHandler.class.getSimpleName(), null);
		for (ITndBillAuditHandler handler : handlers) {
			handler.process(context);
		}
	}
	
	/**
	 * 记录日志
	 * @param handleEvent
	 * @param message
	 */
	private void handleLog(HandleEvent handleEvent, String message) {
		DynamicObject bidChange = handleEvent.getObj();
		SrcBidChangeUtil.log(bidChange, message);
	}
	
}
