/*
 * Voids the notices linked to an ended project by setting billstatus "Z" on matching sou_notice
 * records in one bulk update.
 */
package kd.scm.src.common.change;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 项目终止后通知单据作废处理
 *
 */
public class SrcBidProjectEndHandleNotice implements IDataHandleService {

	private static final long serialVersionUID = 1L;

	@Override
	public HandleResult handle(HandleEvent handleEvent) {
		HandleResult result = new HandleResult();
		updateNoticeStatus("sou_notice", PdsCommonUtils.getBaseDataId(handleEvent.getObj(), "project"));
		return result;
	}

	public void updateNoticeStatus(String entityName, long projectId) {
		Set<String> bizTypes = PdsCommonUtils.buildSet(new String[]{"C", "5"});
		// Matches notices whose srcbillid equals the project id and whose biztype is "C" or "5"; a
		// notice of biztype "C" for this project is voided, one with any other biztype is left
		// alone.
		QFilter qfilter = new QFilter("srcbillid", "=", projectId);
		qfilter.and("biztype", "in", bizTypes);
		
		Map<String, Object> paramMap = new HashMap<>(1);
		paramMap.put("billstatus", "Z");
		PdsCommonUtils.updateObjectValue(entityName, qfilter, paramMap);
	}

}
