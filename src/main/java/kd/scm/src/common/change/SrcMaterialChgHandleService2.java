/*
 * Creates original procurement list rows for changed material rows that have no source entry yet.
 * The project's list rows with billtype 1 serve as the pool; the first of them is the template,
 * and the highest purlistseq among them sets where numbering starts. Each new row takes the
 * template's values and then the change row's values, skipping excluded fields. It then points
 * purlist at itself and gets billtype 1, and its exchange rate is refreshed if its currency
 * differs from the template's. handle saves the rows and puts the list into the event params under
 * purlist, where SrcMaterialChgHandleService3 reads it.
 */
package kd.scm.src.common.change;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SrcExchangeRateUtils;
import kd.scm.pds.common.util.TemplateUtil;

/**
 * <p> 物料变更处理服务类：为新增物料创建原始采购清单
 *
 */
public class SrcMaterialChgHandleService2 implements IDataHandleService {
	
	private static final long serialVersionUID = 1L;

	public HandleResult handle(HandleEvent handleEvent) {
		HandleResult result = new HandleResult();
		DynamicObject bidChangeObj = handleEvent.getObj();
		long projectId = SrmCommonUtil.getPkValue(bidChangeObj.getDynamicObject("project"));
		
		DynamicObject newMaterialObj = TemplateUtil.getComponentData(bidChangeObj.getString("id"), "src_materialchg");
		if (null == newMaterialObj) {
			return result;
		}
		
		DynamicObjectCollection newMaterialRows = newMaterialObj.getDynamicObjectCollection("entryentity");
		// Only changed rows with a zero srcentryid id are new materials; rows that link to an
		// existing entry are handled by SrcMaterialChgHandleService.
		List<DynamicObject> newMaterialList = newMaterialRows.stream().filter(e-> e.getBoolean("ischanged") && e.getLong("srcentryid.id") == 0).collect(Collectors.toList());
		if (newMaterialList == null || newMaterialList.size() ==0 ) {
			return result;
		}
		
		StringBuilder currMsgSb = new StringBuilder();
		
		Map<String, Object> cacheMap = new HashMap<>(8);
		
		List<DynamicObject> newPurlisObjs = createOriginalPurlist(newMaterialList, projectId, currMsgSb, cacheMap);
	
		// This list is empty when the project has no billtype 1 list rows, because
		// createOriginalPurlist then returns at once.
		handleEvent.getParams().put("purlist", newPurlisObjs);
		
		if (currMsgSb.length() > 0) {
			result.setSuccess(false);
			result.setMessage(currMsgSb.toString());
		} else {
			String message = ResManager.loadKDString("变更成功", "SrcMaterialChgHandleService2_0", "scm-src-common");
			result.setSuccess(true);
			result.setMessage(message);
		}
		
		return result;
	}

	public List<DynamicObject> createOriginalPurlist(List<DynamicObject> newMaterialList, long projectId, StringBuilder currMsgSb, Map<String, Object> cacheMap) {
		DynamicObject[] purlistObjs = getPurlistObjs(projectId);
		// Without a template row, nothing is created or saved.
		if (purlistObjs.length == 0) {
			return Collections.emptyList();
		}
		
		Set<String> excludedFields = getExcludedFields();
		List<String> properties = DynamicObjectUtil.getDynamicAllProperties(purlistObjs[0]);
		
		// Example: template purlistseq values 1, 3 and 2 give a start of 4, so two new rows get 4
		// and 5.
		DynamicObject maxObj = Arrays.asList(purlistObjs).stream().max((e1, e2) -> e1.getInt("purlistseq") - e2.getInt("purlistseq")).get();
		int index = PdsCommonUtils.object2Integer(maxObj.get("purlistseq")) + 1;
		
		boolean isCurrencyChanged;
		List<DynamicObject> newPurlisObjs = new ArrayList<>(newMaterialList.size());
		for (DynamicObject row : newMaterialList) {
			DynamicObject newPurlistObj = BusinessDataServiceHelper.newDynamicObject("src_purlistf7_save");
			PdsCommonUtils.setPrimaryKey(newPurlistObj);			
			
			// The currency is compared before copying, while the new row still holds none of the
			// change row's values.
			isCurrencyChanged = SrcExchangeRateUtils.isCurrencyChanged(purlistObjs[0], row);
			
			// The template is copied first and the change row second, so wherever both carry a
			// field the change row's value wins.
			PdsCommonUtils.copyDynamicObjectValue(purlistObjs[0], newPurlistObj, properties, excludedFields, -1);
			PdsCommonUtils.copyDynamicObjectValue(row, newPurlistObj, properties, excludedFields, -1);
			
			setSpecialValue(newPurlistObj, row.getDynamicObject("material"));
			
			if (isCurrencyChanged) {
				SrcExchangeRateUtils.updateExchangeRate(newPurlistObj, cacheMap, currMsgSb);
			}
			
			newPurlistObj.set("purlistseq", index++); 
			// compkey always comes from the template row.
			newPurlistObj.set("compkey", purlistObjs[0].get("compkey"));
			newPurlisObjs.add(newPurlistObj);
		}
			
		if (newPurlisObjs.size() > 0) {
			PdsCommonUtils.saveDynamicObjects(newPurlisObjs);
			return newPurlisObjs;
		}
		
		return null;
	}
	
	public void setSpecialValue(DynamicObject newPurlistObj, DynamicObject materailObj) {
		// The row is linked to its own primary key, which setPrimaryKey assigned earlier, so this
		// must run after that call.
		newPurlistObj.set("purlist", newPurlistObj.getPkValue());
		newPurlistObj.set("billtype", "1");
	}
	
	/**
	 * Keeps the template's and the change row's keys, sequences, links, flags and source
	 * references out of the copy, so the new row gets its own values for them.
	 */
	public Set<String> getExcludedFields() {
		Set<String> excludedFields = new HashSet<>(8);
		excludedFields.add("fseq");
		excludedFields.add("seq");
		excludedFields.add("purlistseq");
		excludedFields.add("entryid");
		excludedFields.add("purlist");
		excludedFields.add("srcentryid");
		excludedFields.add("isnew");
		excludedFields.add("supplier1");
		excludedFields.add("billtype");
		excludedFields.add("ischanged");
		excludedFields.add("sourcebillid");
		excludedFields.add("srcbillno");
		excludedFields.add("reqsource");
		excludedFields.add("sourceentryid");
		excludedFields.add("srcentryid");
		return excludedFields;
	}
	
	/**
	 * Loads every list row of the project with billtype 1, with the full field set of
	 * src_purlistf7.
	 */
	public DynamicObject[] getPurlistObjs(long projectId) {
		QFilter qfilter = new QFilter("project", "=", projectId);
		qfilter.and("billtype","=", "1");
		String selectFields = DynamicObjectUtil.getSelectfields("src_purlistf7", false);
		return BusinessDataServiceHelper.load("src_purlistf7", selectFields, qfilter.toArray());
	}
}
