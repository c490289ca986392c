/*
 * Adds the original list rows made by SrcMaterialChgHandleService2 to each supplier's bid or quote
 * list. handle reads those rows from the event params and runs the quick build of the inquiry list
 * where the project's source type and decision allow it. It then loads the supplier rows with the
 * highest sequence, one per billid. createTenderPurlist copies each original row into a new row
 * for every supplier bill with the same compkey number. Each new row is numbered after that bill's
 * highest purlistseq and stamped with the bill's supplier and status fields. A currency mismatch
 * triggers an exchange-rate update, and any message gathered marks the result as failed.
 */
package kd.scm.src.common.change;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SrcExchangeRateUtils;
import kd.scm.src.common.util.SrcPurListUtil;

/**
 * <p> 物料变更处理服务类：将新增采购清单添加到投标单/报价单
 *
 */
public class SrcMaterialChgHandleService3 implements IDataHandleService {

	private static final long serialVersionUID = 1L;

	public HandleResult handle(HandleEvent handleEvent) {
		HandleResult result = new HandleResult();
		// With no purlist param, the result is returned untouched; an empty list passes through
		// but creates no rows.
		Object originalObj = handleEvent.getParams().get("purlist"); 
		if (null == originalObj) {
			return result;
		}
		List<DynamicObject> originalObjs = (List<DynamicObject>) originalObj;

		long projectId =  SrmCommonUtil.getPkValue(handleEvent.getObj().getDynamicObject("project"));

		// The quick build runs before the supplier rows are loaded by getSupPurlistMap.
		quickBuildPurListData(handleEvent.getObj().getDynamicObject("project"));
		
		Map<Long, DynamicObject> supPurlistMap = getSupPurlistMap(projectId);
		if (null == supPurlistMap || supPurlistMap.size() == 0) {
			return result;
		}
		
		StringBuilder currMsgSb = new StringBuilder();
		Map<String, Object> cacheMap = new HashMap<>(8);
		
		createTenderPurlist(originalObjs, supPurlistMap, currMsgSb, cacheMap);

		if (currMsgSb.length() > 0) {
			result.setSuccess(false);
			result.setMessage(currMsgSb.toString());
		} else {
			String message = ResManager.loadKDString("添加到投标单/报价单成功。", "SrcMaterialChgHandleService3_0", "scm-src-common");
			result.setSuccess(true);
			result.setMessage(message);
		}

		return result;
	}
	
	
	/**
	 * 快速构建询价清单
	 */
	public void quickBuildPurListData(DynamicObject project) {
		String sourceType = project.getString("sourcetype.number");
		// Projects of the direct purchase, net purchase and internal sale source types skip the
		// quick build.
		if(SourceTypeEnums.getValues(new String[]{SourceTypeEnums.DIRECT_PUR.getValue(),SourceTypeEnums.NET_PUR.getValue(),SourceTypeEnums.INTERNAL_SALE.getValue()}).contains(sourceType)) {
			return;
		}

		String selectFields = "managetype,openstatus,sourceclass,srctype";
		DynamicObject decisionObj = BusinessDataServiceHelper.loadSingle(project.get("id"), "src_decision",
				selectFields);
		// The decision record, loaded by the project id, must pass
		// SrcPurListUtil.isQuickBuildPurListData before the build is run.
		if (!SrcPurListUtil.isQuickBuildPurListData(decisionObj))
			return;
		SrcPurListUtil.quickBuildPurListData(decisionObj, true);
	}

	public void createTenderPurlist(List<DynamicObject> originalObjs, Map<Long, DynamicObject> supPurlistMap,
			StringBuilder currMsgSb, Map<String, Object> cacheMap) {
		Set<String> excludedFields = getExcludedFields();
		DynamicObject supPurlistObj;

		for (Map.Entry<Long, DynamicObject> entry : supPurlistMap.entrySet()) {
			List<String> properties = null;
			List<DynamicObject> newPurlistList = new ArrayList<>(32);
			supPurlistObj = entry.getValue();

			// The map value is the bill's row with the highest purlistseq, so a bill whose top
			// sequence is 7 gets new rows 8, 9 and so on.
			int index = supPurlistObj.getInt("purlistseq") + 1;
			for (DynamicObject originalObj : originalObjs) {
				// An original row is added only to supplier bills whose compkey number equals its
				// own.
				if (!supPurlistObj.getString("compkey.number").equals(originalObj.getString("compkey.number"))) {
					continue;
				}

				DynamicObject newPurlistObj = BusinessDataServiceHelper
						.newDynamicObject("src_purlistf7_save");
				PdsCommonUtils.setPrimaryKey(newPurlistObj);
				newPurlistObj.set("purlistseq", index++);

				// The property list is read once per supplier bill, from the first new row created
				// for it.
				if (null == properties) {
					properties = DynamicObjectUtil.getDynamicAllProperties(newPurlistObj);
				}

				// The currency is compared between the original row and the supplier row, before
				// copying.
				boolean isCurrencyChanged = SrcExchangeRateUtils.isCurrencyChanged(originalObj, supPurlistObj);
				// Copying first and then calling setSpecialValue lets the supplier bill's header
				// fields overwrite whatever the original row carried.
				PdsCommonUtils.copyDynamicObjectValue(originalObj, newPurlistObj, properties, excludedFields, -1);
				setSpecialValue(newPurlistObj, supPurlistObj);
				
				if (isCurrencyChanged) {
					SrcExchangeRateUtils.updateExchangeRate(newPurlistObj, cacheMap, currMsgSb);
				}
				newPurlistList.add(newPurlistObj);
			}

			// Each supplier bill's new rows are saved in their own batch.
			if (newPurlistList.size() > 0) {
				PdsCommonUtils.saveDynamicObjects(newPurlistList);
			}
		}
	}

	public void setSpecialValue(DynamicObject newPurlistObj, DynamicObject supPurlistObj) {
		newPurlistObj.set("billid", supPurlistObj.get("billid"));
		newPurlistObj.set("compkey", supPurlistObj.get("compkey"));
		newPurlistObj.set("billtype", supPurlistObj.get("billtype"));
		newPurlistObj.set("suppliertype", supPurlistObj.get("suppliertype"));
		newPurlistObj.set("supplier", supPurlistObj.get("supplier"));
		newPurlistObj.set("suppliername", supPurlistObj.get("suppliername"));
		newPurlistObj.set("entrystatus", supPurlistObj.get("entrystatus"));
		newPurlistObj.set("turns", supPurlistObj.get("turns"));
	}

	/**
	 * billid and purlistseq are excluded so the copy keeps the sequence set before it and does not
	 * carry over the original row's bill id.
	 */
	public Set<String> getExcludedFields() {
		Set<String> excludedFields = new HashSet<>(8);
		excludedFields.add("billid");
		excludedFields.add("purlistseq");
		return excludedFields;
	}

	/**
	 * Selects the project's supplier rows with billtype 2, isbizitem 0 and entrystatus A or B,
	 * sorted by purlistseq descending. Grouping by billid and keeping the first row of each group
	 * leaves the highest-sequence row per bill.
	 */
	public Map<Long, DynamicObject> getSupPurlistMap(long projectId) {
		QFilter qfilter = new QFilter("project", "=", projectId);
		qfilter.and("billtype", "=", "2");
		qfilter.and("isbizitem", "=", "0");
		qfilter.and(new QFilter("entrystatus", "=", "A").or("entrystatus", "=", "B"));
		String selectFields = DynamicObjectUtil.getSelectfields("src_purlistf7", false);
		DynamicObject[] rows = BusinessDataServiceHelper.load("src_purlistf7", selectFields,
				qfilter.toArray(), "purlistseq desc");

		return Arrays.asList(rows).stream().collect(Collectors.groupingBy(e -> e.getLong("billid"),
				Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));
	}
}
