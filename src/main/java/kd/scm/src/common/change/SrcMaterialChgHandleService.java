/*
 * Applies edited material rows from a material-change component to the procurement list rows and
 * contract entry rows that already exist for the same project. handle keeps only rows flagged as
 * changed that point at an existing source entry, then runs updateMaterialInfo on the list entity
 * and then on the contract entity. Both calls share one message buffer and one exchange-rate
 * cache. For each matched target row, the amounts are rescaled when the quantity changed, field
 * values are copied over, and the exchange rate is refreshed if the currency differs. Any text
 * left in the buffer turns the result into a failure that carries that text.
 */
package kd.scm.src.common.change;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SrcExchangeRateUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.calc.SrcCalcHelper;

/**
 * <p> 物料变更处理服务类：更新已有的采购清单及合同分录
 *
 */
public class SrcMaterialChgHandleService implements IDataHandleService {
	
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
		// Only rows with a non-zero source entry id are taken here; changed rows whose srcentryid
		// id is 0 are left to SrcMaterialChgHandleService2.
		List<DynamicObject> newMaterialList = newMaterialRows.stream().filter(e-> e.getBoolean("ischanged") && e.getLong("srcentryid.id") > 0).collect(Collectors.toList());
		if (newMaterialList == null || newMaterialList.size() ==0 ) {
			return result;
		}
		
		// Rows of one entry collection share a type, so the first row's property names are used
		// for every row.
		List<String> propertys = DynamicObjectUtil.getDynamicAllProperties(newMaterialList.get(0));
		
		StringBuilder currMsgSb = new StringBuilder();
		
		// The same map goes to both updateMaterialInfo calls, so whatever SrcExchangeRateUtils
		// stores in it while handling list rows is still there for contract rows.
		Map<String, Object> cacheMap = new HashMap<>(8);
		
		updateMaterialInfo(newMaterialList, "src_purlistf7", propertys, projectId, currMsgSb,cacheMap);
		updateMaterialInfo(newMaterialList, "src_contractentry", propertys, projectId, currMsgSb, cacheMap);
		
		if (currMsgSb.length() > 0) {
			result.setSuccess(false);
			result.setMessage(currMsgSb.toString());
		} else {
			String message = ResManager.loadKDString("变更成功", "SrcMaterialChgHandleService_0", "scm-src-common");
			result.setSuccess(true);
			result.setMessage(message);
		}
		
		return result;
	}

	protected void updateMaterialInfo(List<DynamicObject> newMaterialList, String entityName,  List<String> propertys, long projectId, StringBuilder currMsgSb, Map<String, Object> cacheMap) {
		// If several change rows name the same source entry, only the first one is kept in
		// entryMap.
		Set<Long> srcEntryIds = newMaterialList.stream().map(e -> e.getLong("srcentryid.id")).collect(Collectors.toSet());
		Map<Long, DynamicObject> entryMap = newMaterialList.stream().collect(Collectors.groupingBy(e -> e.getLong("srcentryid.id"), 
				Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));
		// The filter matches targets linked through purlist and also targets whose own id is a
		// source entry id, which is how rows flagged isnew are found.
		QFilter qfilter = new QFilter("purlist","in", srcEntryIds); 
		qfilter.or("id", "in", srcEntryIds);
		String selectFields = DynamicObjectUtil.getSelectfields("src_purlistf7", false);
		DynamicObject[] targetObjs = BusinessDataServiceHelper.load(entityName, selectFields, qfilter.toArray());
		boolean isCurrencyChanged;
		if (targetObjs.length == 0) {
			return;
		}
		
		Set<String> specialFields = new HashSet<>(4);
		specialFields.add("srcentryid");
		specialFields.add("ischanged");
		specialFields.add("seq");
		specialFields.add("supplier1");
		specialFields.add("isnew");
		specialFields.add("billtype");
		
		boolean isCalculateAmount = false;
		for (DynamicObject targetObj : targetObjs) {
			// Rows flagged isnew are keyed by their own id and all other rows by purlist.id; for
			// example, a new row with id 501 pairs with the change row whose srcentryid is 501.
			long key = 0;
			if (targetObj.getBoolean("isnew")) {
				key = targetObj.getLong("id");
			} else {
				key = targetObj.getLong("purlist.id");
			}
			
			DynamicObject sourceObj = entryMap.get(key);
			if (null == sourceObj) {
				continue;
			}
			
			// The currency comparison must run before setEntryValue, which overwrites the target's
			// values with the source's.
			isCurrencyChanged = SrcExchangeRateUtils.isCurrencyChanged(sourceObj, targetObj);
			// calculateAmount is called first in the expression so it runs for every row instead
			// of being short-circuited once the flag is true. It also has to read the target's old
			// baseqty before setEntryValue overwrites it.
			isCalculateAmount = calculateAmount(propertys, sourceObj, targetObj) || isCalculateAmount;
			setEntryValue(sourceObj, targetObj, propertys, specialFields);
			
			if("src_purlistf7".equals(entityName)) {
				cleanOtherValue(targetObj);
			}
			
			if (isCurrencyChanged) {
				SrcExchangeRateUtils.updateExchangeRate(targetObj, cacheMap, currMsgSb);
			}
		}
		
		// All loaded targets are saved, including rows that matched no change row and were left as
		// they were.
		PdsCommonUtils.saveDynamicObjects(targetObjs);
		
		// The comparison recalculation is triggered only for list rows, only when some amount was
		// rescaled, and only if the project still has list rows in OPENED status.
		if("src_purlistf7".equals(entityName) && isCalculateAmount) {
			
			QFilter purlistfilter = new QFilter("project", "=", projectId).and("entrystatus"
					  , "=", ProjectStatusEnums.OPENED.getValue());
			if (QueryServiceHelper.exists("src_purlistf7", purlistfilter.toArray())) {
				SrcCalcHelper.syntheticalCalculate("src_compare", projectId);
			}
		}
		
	}
	
	/**
	 * Sets the six price fields on a list row to zero after its material data has changed.
	 */
	private void cleanOtherValue(DynamicObject targetObj) {
		targetObj.set("price2",0);
		targetObj.set("price3",0);
		targetObj.set("price12",0);
		targetObj.set("price13",0);
		targetObj.set("price14",0);
		targetObj.set("price15",0);
	}

	/**
	 * Works only when qty is among the copied properties, and compares baseqty values. The ratio
	 * is new over old, kept to 10 decimals with HALF_DOWN; when the old quantity is zero, the
	 * ratio is the new quantity itself. Example: old 4 and new 6 give 1.5, so an amount of 100
	 * becomes 150.00 at scale 2. Returns false when the new quantity is not positive or is equal
	 * to the old one.
	 */
	protected boolean calculateAmount(List<String> propertys, DynamicObject sourceObj, DynamicObject targetObj) {
		if (propertys.contains("qty")) {
			BigDecimal newQty = sourceObj.getBigDecimal("baseqty");
			BigDecimal oldQty = targetObj.getBigDecimal("baseqty");
			BigDecimal percentage = BigDecimal.ONE;
			if (newQty.compareTo(BigDecimal.ZERO) > 0 && oldQty.compareTo(newQty) != 0) {
				int scale = getAmtPrecision(targetObj);
				if(oldQty.compareTo(BigDecimal.ZERO) == 0) {
					percentage = newQty;
				}else {
					percentage = newQty.divide(oldQty, 10, RoundingMode.HALF_DOWN);
				}
				
				setNewValue(targetObj, "amount", percentage, scale);
				setNewValue(targetObj, "tax", percentage, scale);
				setNewValue(targetObj, "taxamount", percentage, scale);
				setNewValue(targetObj, "locamount", percentage, scale);
				setNewValue(targetObj, "loctaxamount", percentage, scale);
				return true;
			}
				
		}
		return false;
	}

	/**
	 * Properties in specialFields, and properties the target type does not have, are skipped. A
	 * reference value is written as its primary key, a collection is cloned through
	 * PdsCommonUtils.cloneCols, and any other value is set as it is.
	 */
	protected void setEntryValue(DynamicObject sourceObj, DynamicObject targetObj, List<String> propertys, Set<String> specialFields) {
		for (String property : propertys) {
			if (specialFields.contains(property)) {
				continue;
			}
			
			DynamicProperty dyProperty = targetObj.getDynamicObjectType().getProperty(property);
			if (null == dyProperty) {
				continue;
			}
			
			Object obj = sourceObj.get(property);
			if (obj instanceof DynamicObject) {
				targetObj.set(property, ((DynamicObject) obj).getPkValue());
			} else if (obj instanceof DynamicObjectCollection) {
				targetObj.set(property, PdsCommonUtils.cloneCols(sourceObj, property));
			} else {
				targetObj.set(property, obj);
			}
		}
	}
	
	/**
	 * Falls back to a scale of 6 when currency is not loaded as an object.
	 */
	protected int getAmtPrecision(DynamicObject purlistObj) {
		int amtPrecision = 6;
		Object currencyObj = purlistObj.get("currency");
		if (currencyObj instanceof  DynamicObject) {
			DynamicObject currency = (DynamicObject) currencyObj;
			amtPrecision = currency.getInt("amtprecision");
		 }
		return amtPrecision;
	}

	/**
	 * Multiplies the stored value by the ratio and rounds it HALF_UP to the currency's amount
	 * precision.
	 */
	private void setNewValue(DynamicObject targetObj, String fieldName, BigDecimal percentage, int scale) {
		BigDecimal newValue = targetObj.getBigDecimal(fieldName).multiply(percentage).setScale(scale, RoundingMode.HALF_UP);
		targetObj.set(fieldName, newValue);
	}
}
