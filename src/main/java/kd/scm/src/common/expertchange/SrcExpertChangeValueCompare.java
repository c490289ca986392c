/*
 * Decides whether one field differs between an old and a new data object and, if it does,
 * describes the change as a map with fieldid, oldvalue and newvalue. The field name arrives in the
 * context's sourceType, the two objects in sourceObj and targetObj, and a map from field name to
 * control type in resultMap. The control type, or the runtime class of the values, selects one of
 * six compare methods, and each of them fills the shared changeMap. Only a non-empty map is
 * published under paramMap2 key "result", after any earlier result has been cleared, so an
 * unchanged or uncomparable field leaves no result.
 */
package kd.scm.src.common.expertchange;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.util.DateUtil;
import kd.scm.pds.common.constant.FieldTypeConstant;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.ComboEditUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 比较指定字段是否有数据变化
 */
public class SrcExpertChangeValueCompare implements IExtPluginHandler {

	private static final long serialVersionUID = 1L;
	Log log = LogFactory.getLog(SrcExpertChangeValueCompare.class);

	@Override
	public void process(ExtPluginContext context) {
		compareFieldValueDiff(context);
	}

	/**
	 * 比较指定字段是否有数据变化
	 * 
     * @param context 存储变更前单据行对象：sourceObj，存储变更后单据行对象：targetObj，需要匹配的目标变量：sourceType
	 * 变化产生的数据插入：context.getParamMap2().put("result", changeMap);
	 */
	public void compareFieldValueDiff(ExtPluginContext context) {

		// Cleared first so that a result from an earlier field compared through the same context
		// cannot be mistaken for this field's result.
		context.getParamMap2().remove("result");
		Map<String, String> proTypeMap = context.getResultMap();
		if (null == proTypeMap || 0 == proTypeMap.size()) {
			return;
		}
		String property = context.getSourceType();
		// A field with no entry in the type map is treated as not comparable and produces no
		// result.
		String proType = proTypeMap.get(property);
		if (StringUtils.isBlank(proType)) {
			return;
		}
		DynamicObject sourceObj = context.getSourceObj();
		DynamicObject targetObj = context.getTargetObj();
		Map<String, Object> changeMap = new HashMap<String, Object>(4);
		Object sourceValue = null, targetValue = null;

        // A property read that throws is logged and the field is skipped, instead of failing the
        // whole diff.
        try {
            sourceValue = null == sourceObj ? null : sourceObj.get(property);
            targetValue = null == targetObj ? null : targetObj.get(property);
        } catch (Exception e) {
            log.warn("compareFieldValueDiff get property[" + property + "] exception", e);
            return;
        }
		// Both sides null means there is nothing to compare; a null on one side only still reaches
		// the compare methods, which report it as added or cleared.
		if (null == sourceValue && null == targetValue) {
			return;
		}
		// Dispatch order matters. Collection types or collection values come first, then single
		// base data, and only plain values go by control type. For example, a text-typed field
		// whose value is a DynamicObject is routed to compareBaseData.
		if (FieldTypeConstant.getMulBasedataType().contains(proType)
				|| FieldTypeConstant.getAttachType().contains(proType)
				|| (sourceValue instanceof DynamicObjectCollection)
				|| (targetValue instanceof DynamicObjectCollection)) {
			compareCollection(context, sourceValue, targetValue, property, proType, changeMap);
		} else {
			if (FieldTypeConstant.getBasedataType().contains(proType) || (sourceValue instanceof DynamicObject)
					|| (targetValue instanceof DynamicObject)) {
				compareBaseData(context, sourceValue, targetValue, property, proType, changeMap);
			} else {
				// Among plain values, the type lists are checked in the order number, date, text;
				// a type found in none of them falls through to compareOther.
				if (FieldTypeConstant.getNumberType().contains(proType)) {
					compareNumber(context, sourceValue, targetValue, property, proType, changeMap);
				} else if (FieldTypeConstant.getDateType().contains(proType)) {
					compareDate(context, sourceValue, targetValue, property, proType, changeMap);
				} else if (FieldTypeConstant.getTextType().contains(proType)) {
					compareText(context, sourceValue, targetValue, property, proType, changeMap);
				} else {
					compareOther(context, sourceValue, targetValue, property, proType, changeMap);
				}
			}
		}

		// An empty map means no difference, so no result is published.
		if (null != changeMap && 0 < changeMap.size()) {
			context.getParamMap2().put("result", changeMap);
		}
		return;
	}

	/**
	 * 比较多基础资料字段变化
	 */
	public void compareCollection(ExtPluginContext context, Object sourceValue, Object targetValue, String property,
								  String proType, Map<String, Object> changeMap) {

		// 若原始值为空
		if (null == sourceValue) {
			// 若新值为空则无操作
			DynamicObjectCollection targetRows = PdsCommonUtils.object2DynamicObjectCollection(targetValue);
			// A missing old collection paired with an empty or unconvertible new one is not a
			// change; otherwise the old value is recorded as null and the new value as the joined
			// names.
			if (null == targetRows || 0 >= targetRows.size()) {
				return;
			}
			changeMap.put("fieldid", property);
			changeMap.put("oldvalue", null);
			changeMap.put("newvalue", PdsCommonUtils.getMultiBaseDataName(targetRows));
		} else {
			// 若原始值不为空，新值为空
			if (null == targetValue) {
				// 若原始值为空则无操作
				DynamicObjectCollection sourceRows = PdsCommonUtils.object2DynamicObjectCollection(sourceValue);
				// The mirror case: a filled old collection with no new value is recorded as
				// cleared, while an empty or unconvertible old one is ignored.
				if (null == sourceRows || 0 >= sourceRows.size()) {
					return;
				}
				changeMap.put("fieldid", property);
				changeMap.put("oldvalue", PdsCommonUtils.getMultiBaseDataName(sourceRows));
				changeMap.put("newvalue", null);
			} else {
				// 若新老值都不为空
				DynamicObjectCollection sourceRows = PdsCommonUtils.object2DynamicObjectCollection(sourceValue);
				DynamicObjectCollection targetRows = PdsCommonUtils.object2DynamicObjectCollection(targetValue);
				// 若任一值转换失败或新老值都为空则无操作
				if (null == sourceRows || null == targetRows || (0 >= sourceRows.size() && 0 >= targetRows.size())) {
					return;
				}
				// A count difference is reported with the count and names on both sides, and the
				// id check is skipped. For example, 2 old rows against 3 new rows give localized
				// texts carrying 2 and 3.
				if (sourceRows.size() != targetRows.size()) {
					// 若按记录数判断不等
					changeMap.put("fieldid", property);
					changeMap.put("oldvalue", String.format(ResManager.loadKDString("记录数：%1$s，内容：%2$s。", "SrcExpertChangeValueCompare_0", "scm-src-common", new Object[0]), sourceRows.size(),
							PdsCommonUtils.getMultiBaseDataName(sourceRows)));
					changeMap.put("newvalue", String.format(ResManager.loadKDString("记录数：%1$s，内容：%2$s。", "SrcExpertChangeValueCompare_0", "scm-src-common", new Object[0]), targetRows.size(),
							PdsCommonUtils.getMultiBaseDataName(targetRows)));
					return;
				}
				// 若记录数相等
				// 新老记录交集数量与原记录数不等时记录变更
				Set<Long> sourceSet = PdsCommonUtils.getMultiBaseDataIdSet(sourceRows);
				Set<Long> targetSet = PdsCommonUtils.getMultiBaseDataIdSet(targetRows);
				// With equal counts, ids are compared as sets, and an intersection smaller than
				// the old set means an item was swapped. For example, old {1,2} and new {1,3}
				// intersect in {1}, size 1 against 2, so a change is recorded, while a reordering
				// such as {2,1} records none.
				if (null != sourceSet && null != targetSet
						&& PdsCommonUtils.getIntersectSet(sourceSet, targetSet).size() != sourceSet.size()) {
					changeMap.put("fieldid", property);
					changeMap.put("oldvalue", PdsCommonUtils.getMultiBaseDataName(sourceRows));
					changeMap.put("newvalue", PdsCommonUtils.getMultiBaseDataName(targetRows));
				}
			}
		}
		return;
	}

	/**
	 * 比较基础资料字段变化
	 */
	public void compareBaseData(ExtPluginContext context, Object sourceValue, Object targetValue, String property,
			String proType, Map<String, Object> changeMap) {

		// 若原始值为空
		if (null == sourceValue) {
			// 若新值为空则无操作
			DynamicObject targetDyn = PdsCommonUtils.object2DynamicObject(targetValue);
			// A reference newly set on an empty field is recorded with a null old value and the
			// new item's name.
			if (null == targetDyn) {
				return;
			}
			changeMap.put("fieldid", property);
			changeMap.put("oldvalue", null);
			changeMap.put("newvalue", PdsCommonUtils.getBaseDataName(targetDyn));
		} else {
			// 若原始值不为空
			if (null == targetValue) {
				// 若原始值为空则无操作
				DynamicObject sourceDyn = PdsCommonUtils.object2DynamicObject(sourceValue);
				// A reference removed from the field is recorded with the old item's name and a
				// null new value; an unconvertible old value is ignored.
				if (null == sourceDyn) {
					return;
				}
				changeMap.put("fieldid", property);
				changeMap.put("oldvalue", PdsCommonUtils.getBaseDataName(sourceDyn));
				changeMap.put("newvalue", null);
			} else {
				// 若新老值都不为空
				DynamicObject sourceDyn = PdsCommonUtils.object2DynamicObject(sourceValue);
				DynamicObject targetDyn = PdsCommonUtils.object2DynamicObject(targetValue);
				// 若任一值为空则无操作
				if (null == sourceDyn || null == targetDyn) {
					return;
				}
				// 老值等于新值
				if (sourceDyn.getLong("id") == targetDyn.getLong("id")) {
					return;
				}
				changeMap.put("fieldid", property);
				changeMap.put("oldvalue", PdsCommonUtils.getBaseDataName(sourceDyn));
				changeMap.put("newvalue", PdsCommonUtils.getBaseDataName(targetDyn));
			}
		}
		return;
	}

	/**
	 * 比较数字字段变化
	 */
	public void compareNumber(ExtPluginContext context, Object sourceValue, Object targetValue, String property,
			String proType, Map<String, Object> changeMap) {

		// The branch follows the runtime class. If either side is an Integer, both are compared as
		// int; if either is a Long, as long; otherwise as BigDecimal. For example, Integer 5
		// against Long 5 is compared as int 5 against int 5 and not recorded.
		if ((sourceValue instanceof Integer) || (targetValue instanceof Integer)) {
			int sourceNum = PdsCommonUtils.object2Integer(sourceValue);
			int targetNum = PdsCommonUtils.object2Integer(targetValue);
			if (sourceNum != targetNum) {
				changeMap.put("fieldid", property);
				changeMap.put("oldvalue", sourceNum);
				changeMap.put("newvalue", targetNum);
			}
		} else if ((sourceValue instanceof Long) || (targetValue instanceof Long)) {
			long sourceNum = PdsCommonUtils.object2Long(sourceValue);
			long targetNum = PdsCommonUtils.object2Long(targetValue);
			if (sourceNum != targetNum) {
				changeMap.put("fieldid", property);
				changeMap.put("oldvalue", sourceNum);
				changeMap.put("newvalue", targetNum);
			}
		} else {
			BigDecimal sourceNum = PdsCommonUtils.object2BigDecimal(sourceValue);
			BigDecimal targetNum = PdsCommonUtils.object2BigDecimal(targetValue);
			// compareTo ignores scale, so 1.5 and 1.50 are equal; a real change is displayed at
			// four decimals rounded half-up, so 2.34567 shows as 2.3457.
			if (0 != sourceNum.compareTo(targetNum)) {
				changeMap.put("fieldid", property);
				changeMap.put("oldvalue", sourceNum.setScale(4, RoundingMode.HALF_UP));
				changeMap.put("newvalue", targetNum.setScale(4, RoundingMode.HALF_UP));
			}
		}
		return;
	}

	/**
	 * 比较日期字段变化
	 */
	public void compareDate(ExtPluginContext context, Object sourceValue, Object targetValue, String property,
			String proType, Map<String, Object> changeMap) {

		String formatParten = null;
		// DateEdit fields display only the day, and every other date type displays time to the
		// second; the pattern affects only the recorded text, not the comparison.
		if ("DateEdit".equals(proType)) {
			formatParten = "yyyy-MM-dd";
		} else {
			formatParten = "yyyy-MM-dd HH:mm:ss";
		}
		// 若原始值为空
		if (null == sourceValue) {
			// No comparison is needed here, because the earlier both-null exit guarantees that the
			// new value is present, so this case is always a change.
			Date targetDate = PdsCommonUtils.object2Date(targetValue);
			changeMap.put("fieldid", property);
			changeMap.put("oldvalue", null);
			changeMap.put("newvalue", DateUtil.date2str(targetDate, formatParten));
		} else {
			// 若原始值不为空，新值为空
			if (null == targetValue) {
				Date sourceDate = PdsCommonUtils.object2Date(sourceValue);
				changeMap.put("fieldid", property);
				changeMap.put("oldvalue", DateUtil.date2str(sourceDate, formatParten));
				changeMap.put("newvalue", null);
			} else {
				// 若新老值都不为空
				Date sourceDate = PdsCommonUtils.object2Date(sourceValue);
				Date targetDate = PdsCommonUtils.object2Date(targetValue);
				// 若新老值相等则无操作
				if (0 == sourceDate.compareTo(targetDate)) {
					return;
				}
				changeMap.put("fieldid", property);
				changeMap.put("oldvalue", DateUtil.date2str(sourceDate, formatParten));
				changeMap.put("newvalue", DateUtil.date2str(targetDate, formatParten));
			}
		}
		return;
	}

	/**
	 * 比较文本字段变化
	 */
	public void compareText(ExtPluginContext context, Object sourceValue, Object targetValue, String property,
			String proType, Map<String, Object> changeMap) {

		// A null side is read as the empty default, so null against an empty value gives no
		// change.
		String sourceStr = PdsCommonUtils.object2String(sourceValue, "");
		String targetStr = PdsCommonUtils.object2String(targetValue, "");
		if (StringUtils.equals(sourceStr, targetStr)) {
			return;
		}
		changeMap.put("fieldid", property);
		// Combo and bill-status values are passed through ComboEditUtils.getComboKeyByValue
		// against the context's billObj before display; an empty side stays empty.
		if ("ComboEdit".equals(proType) || "MulComboEdit".equals(proType) || "BillStatusEdit".equals(proType)) {
			if (!StringUtils.isBlank(sourceStr)) {
				sourceStr = ComboEditUtils.getComboKeyByValue(context.getBillObj(), property, sourceStr);
			}
			if (!StringUtils.isBlank(targetStr)) {
				targetStr = ComboEditUtils.getComboKeyByValue(context.getBillObj(), property, targetStr);
			}
		} else if ("CheckBoxEdit".equals(proType)) {
			// Check boxes are recorded as localized yes/no text; the equality test above already
			// ran on the raw strings.
			if (!StringUtils.isBlank(sourceStr)) {
				sourceStr = PdsCommonUtils.object2Boolean(sourceValue) ? ResManager.loadKDString("是", "SrcExpertChangeValueCompare_1", "scm-src-common", new Object[0]) : ResManager.loadKDString("否", "SrcExpertChangeValueCompare_2", "scm-src-common", new Object[0]);
			}
			if (!StringUtils.isBlank(targetStr)) {
				targetStr = PdsCommonUtils.object2Boolean(targetValue) ? ResManager.loadKDString("是", "SrcExpertChangeValueCompare_1", "scm-src-common", new Object[0]) : ResManager.loadKDString("否", "SrcExpertChangeValueCompare_2", "scm-src-common", new Object[0]);
			}
		}
		changeMap.put("oldvalue", sourceStr);
		changeMap.put("newvalue", targetStr);
		return;
	}

	/**
	 * 比较其他字段变化
	 */
	public void compareOther(ExtPluginContext context, Object sourceValue, Object targetValue, String property,
			String proType, Map<String, Object> changeMap) {

		// Fallback for types in no known list: the values are compared and stored as their string
		// forms, with null read as the empty default.
		String sourceStr = PdsCommonUtils.object2String(sourceValue, "");
		String targetStr = PdsCommonUtils.object2String(targetValue, "");
		if (StringUtils.equals(sourceStr, targetStr)) {
			return;
		}
		changeMap.put("fieldid", property);
		changeMap.put("oldvalue", sourceStr);
		changeMap.put("newvalue", targetStr);
		return;
	}
}
