/*
 * Reads a project's win rule (entity src_project_rule, loaded by the project id) and turns its
 * entry rows into lookup maps. Each map is keyed by the id of the project, package or
 * purchase-list row that an entry refers to, and the rule's ratiotype decides which of these
 * through getKeyField. getWinRuleObj returns the rule only for ratio types 2, 3 and 4, the codes
 * getKeyField maps to their own key columns. Every entry-map builder skips rows whose key id is 0.
 * getDecisionWinerQtyMap instead queries opened purchase-list rows and counts winning suppliers
 * per package and material. getWinruleSchemeObj finds the execution scheme through the surrounding
 * form views.
 */
package kd.scm.src.common.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.util.PdsParameterUtils;
import kd.scm.src.common.calc.SrcCalcContext;

public class SrcWinruleUtils {

    /**
     *  中标规则的比例方式为9时，不需要校验中标比例
     * @param projectId
     * @return
     */
    public static boolean isNeedValidateOrderRatio(long projectId) {
        // The rule record shares its id with the project. The method returns false only when such
        // a rule exists with ratiotype 9, so a project with no rule record still counts as needing
        // ratio validation.
        QFilter qfilters  = new QFilter("id", "=", projectId);
        qfilters.and("ratiotype", "=", "9");
        if (QueryServiceHelper.exists("src_project_rule", qfilters.toArray())) {
            return false;
        }
        return true;
    }
	
	/**
	 * 获取中标规则
	 * @param context
	 * @return
	 */
	public static DynamicObject getWinRuleObj(SrcCalcContext context) {
		Set<String> ratioTypeSet = new HashSet<String> (3);
		ratioTypeSet.add("2");
		ratioTypeSet.add("3");
		ratioTypeSet.add("4");
		QFilter qfilters  = new QFilter("id", "=", context.getBillId());
		qfilters.and("ratiotype", "in", ratioTypeSet);
		// Checking existence with the ratio-type filter first means a rule of any other type, or
		// no rule at all, yields null without loading anything. Callers must handle null.
		if (QueryServiceHelper.exists("src_project_rule", qfilters.toArray())) {
			return BusinessDataServiceHelper.loadSingle(Long.valueOf(context.getBillId()), 
			        "src_project_rule");
		}
		return null;
	}
	
    /**
     * 获取一阶段中标比例
     * @param winRuleObj
     * @return
     */
	public static Map<String, BigDecimal> getOrderRatioMap(DynamicObject winRuleObj) {
		Map<String, BigDecimal> orderRatioMap = new HashMap<String, BigDecimal>();
		// 获取关联主体
		String keyField = getKeyField(winRuleObj);
		// 获取分录
		DynamicObjectCollection rows = winRuleObj.getDynamicObjectCollection("entryentity");
		for (DynamicObject row : rows) {
			// A key id of 0 is treated as an unset reference, and the row is skipped.
			long keyId = SrmCommonUtil.getPkValue(row.getDynamicObject(keyField));
			if (keyId == 0l) {
				continue;
			}
			// 读取10个字段
			for (int i = 1; i <= 10; i++) {
				// The column names are zero-padded (orderratio01 … orderratio09, orderratio10),
				// but the round in the map key is not. Example: key id 5001 with orderratio03 = 40
				// gives the entry "5001|3" → 40.
				String valueField = "orderratio" + formatInt(i, true);
				BigDecimal value = row.getBigDecimal(valueField);
				// Only positive ratios are stored, so a zero ratio leaves that round absent from
				// the map.
				if (value.compareTo(BigDecimal.ZERO) > 0) {
					// 数据唯一标识是对象id + 轮次
					String key = String.valueOf(keyId) + '|' + formatInt(i, false);
					orderRatioMap.put(key, value);
				}
			}
		}
		return orderRatioMap;
	}
	
	/**
     * 获取二阶段中标比例
     * @param winRuleObj
     * @return
     */
	public static Map<Long, String> getSurplusRatioMap(DynamicObject winRuleObj) {
		Map<Long, String> suplusRatioMap = new HashMap<Long, String>();
		// 获取关联主体
		String keyField = getKeyField(winRuleObj);
		// 获取分录
		DynamicObjectCollection rows = winRuleObj.getDynamicObjectCollection("entryentity");
		for (DynamicObject row : rows) {
			long keyId = SrmCommonUtil.getPkValue(row.getDynamicObject(keyField));
			if (keyId == 0l) {
				continue;
			}
			// A blank surplusratio defaults to "1", so every row with a nonzero key gets an entry.
			String value = row.getString("surplusratio");
			if (StringUtils.isBlank(value)) {
			    value = "1" ;
			}
			suplusRatioMap.put(keyId, value);
		}
		return suplusRatioMap;
	}
	
	/**
	 * 获取中标供应商数量
	 * @param winRuleObj
	 * @return
	 */
	public static Map<Long, Integer> getWinerQtyMap(DynamicObject winRuleObj) {
	    Map<Long, Integer> winerQtyMap = new HashMap<Long, Integer> (8);
        // 获取关联主体
        String keyField = getKeyField(winRuleObj);
        DynamicObjectCollection rows = winRuleObj.getDynamicObjectCollection("entryentity");
        for (DynamicObject row : rows) {
            long keyId = SrmCommonUtil.getPkValue(row.getDynamicObject(keyField));
            if (keyId == 0l) {
                continue;
            }
            // Only positive counts are stored, so an absent key means the entry sets no winner
            // count.
            int value = row.getInt("entrywinerqty");
            if (value > 0) {
                winerQtyMap.put(keyId, value);
            }
        }
	    
	    return winerQtyMap;
	}
	
	/**
     * 获取中标规则的中标供应商数量，项目级数量以项目id为键
     * @param projectId
     * @return
     */
    public static Map<Long, Integer> getWinruleWinerQtyMap(long projectId) {
        DynamicObject winRuleObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(projectId), 
                "src_project_rule");
        int winSupQty = winRuleObj.getInt("winerqty");
        Map<Long, Integer> winerQtyMap = SrcWinruleUtils.getWinerQtyMap(winRuleObj);
        // This put runs after the entry map is built. When ratiotype is 2 the entry keys are
        // project ids too, so the rule header's winerqty overwrites any entry value for this
        // project.
        winerQtyMap.put(projectId, winSupQty);
        return winerQtyMap;
    }
    
    /**
     * 获取实际中标数量
     * @param projectId 项目id
     * @return
     */
    public static Map<String, Integer> getDecisionWinerQtyMap(long projectId){
        // The result codes in this set are the ones that count as a winning result.
        Set<String> resultValueSet = PdsParameterUtils.getResultValueSet();
        QFilter qFilters  = new QFilter("project", "=", projectId);
        qFilters.and("entrystatus", "=", ProjectStatusEnums.OPENED.getValue());
        // Only rows of this project with the OPENED entry status and isbizitem "0" are counted.
        qFilters.and("isbizitem", "=", "0");
        //根据项目id查询项目明细
        DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7",
                "package.id,package.packagename,purlist.id,purlist.materialnane,suppliertype,supplier.id,result",
                qFilters.toArray());
        //按包、物料和供应商进行分组，目的是防止供应商重复的数据
        Map<String, DynamicObject> purlistGroup = rows.stream().collect(
                Collectors.groupingBy(e -> String.valueOf(e.getLong("package.id")) + '|'
                        + String.valueOf(e.getLong("purlist.id")) + '|'
                        + e.getString("package.packagename") + '|' + e.getString("purlist.materialnane")
                        + '~' + String.valueOf(e.getLong("supplier.id")),
                        Collectors.collectingAndThen(Collectors.toList(),value -> value.get(0))));

        Map<String, Integer> winSupQtyMap = new HashMap<>(purlistGroup.size());
        for (Map.Entry<String, DynamicObject> entry : purlistGroup.entrySet()) {
            // Splitting at "~" drops the supplier id, so counts add up per package and material.
            // Example: suppliers 7 (won), 7 again (dropped by grouping) and 8 (not won) under
            // package 10 and material 20 give "10|20|P|M" → 1. A pair with no winner still maps to
            // 0.
            int count = resultValueSet.contains(entry.getValue().getString("result")) ? 1 : 0;
            String key = entry.getKey().split("\\~")[0];//根据包和物料进行统计数量
            if (winSupQtyMap.containsKey(key)) {
                winSupQtyMap.put(key, winSupQtyMap.get(key) + count);
            } else {
                winSupQtyMap.put(key, count);
            }
        }
        return winSupQtyMap;
    }
    
    /**
     * 获取备选数量
     * @param winRuleObj
     * @return
     */
    public static Map<Long, Integer> getAlterQtyMap(DynamicObject winRuleObj) {
        Map<Long, Integer> alterQtyMap = new HashMap<Long, Integer>();
        // 获取关联主体
        String keyField = getKeyField(winRuleObj);
        DynamicObjectCollection rows = winRuleObj.getDynamicObjectCollection("entryentity");
        for (DynamicObject row : rows) {
            long keyId = SrmCommonUtil.getPkValue(row.getDynamicObject(keyField));
            if (keyId == 0l) {
                continue;
            }
            int value = row.getInt("entryalterqty");
            if (value > 0) {
                alterQtyMap.put(keyId, value);
            }
        }
        return alterQtyMap;
    }
    
    /**
     * 获取陪标数量
     * @param winRuleObj
     * @return
     */
    public static Map<Long, Integer> getTrainQtyMap(DynamicObject winRuleObj) {
        Map<Long, Integer> trainQtyMap = new HashMap<Long, Integer>();
        // 获取关联主体
        String keyField = getKeyField(winRuleObj);
        DynamicObjectCollection rows = winRuleObj.getDynamicObjectCollection("entryentity");
        for (DynamicObject row : rows) {
            long keyId = SrmCommonUtil.getPkValue(row.getDynamicObject(keyField));
            if (keyId == 0l) {
                continue;
            }
            int value = row.getInt("entrytrainqty");
            if (value > 0) {
                trainQtyMap.put(keyId, value);
            }
        }
        return trainQtyMap;
    }
    
	/**
	 * 根据指定数字，补位输出字符串
	 * @param i
	 * @param isAddZero 小于10时是否在前面补0
	 * @return
	 */
	public static String formatInt(int i, boolean isAddZero) {
		// Examples: (3, true) gives "03", (12, true) gives "12", and (3, false) gives "3".
		if (!isAddZero) {
			return String.valueOf(i);
		}
		if (i < 10) {
			return "0" + String.valueOf(i);
		} 
		return String.valueOf(i);
	}
	
	
	/**
	 * Maps ratiotype 2 to project, 3 to package and 4 to purlist, and other codes fall back to
	 * project. The returned name is the entry field whose referenced id keys every rule map.
	 */
	public static String getKeyField(DynamicObject winRuleObj) {
		String ratioType = winRuleObj.getString("ratiotype");
		String keyField = "project";
		switch(ratioType) {
			case "2":
				keyField = "project";
				break;
			case "3":
				keyField = "package";
				break;
			case "4":
				keyField = "purlist";
				break;
			default:
				break;
		}
		return keyField ;
	
	}
	
    /**
     * 获取项目执行方案
     * @param compView
     * @return
     */
    public static DynamicObject getWinruleSchemeObj(IFormView compView) {
        // schemeId stays 0 when no view supplies a scheme, and the method then returns null.
        long schemeId = 0l;
        // 查找项目操作所在页面
        IFormView parentView = compView.getParentView();
        // Inside the project form, the scheme comes from the win-rule subpage, whose page id is
        // cached under "winrulepageid". If that view is not open, it comes from the page cached
        // under "vierulepageid". Any other form reads projectf7.scheme.id from its own model.
        if ("src_project".equals(compView.getParentView().getEntityId())) {
            String winRulePageId = SrcAppCache.get("winrulepageid", String.class, parentView);
            IFormView winRulePage = parentView.getView(winRulePageId);
            if (Objects.nonNull(winRulePage)) {
                schemeId = winRulePage.getModel().getDataEntity().getLong("scheme.id");
            } else {
                String vieRulePageId = SrcAppCache.get("vierulepageid", String.class, parentView);
                IFormView vieRulePage = parentView.getView(vieRulePageId);
                if (Objects.nonNull(vieRulePage)) {
                    schemeId = vieRulePage.getModel().getDataEntity().getLong("scheme.id");
                }
            }
        } else {
             schemeId = compView.getModel().getDataEntity().getLong("projectf7.scheme.id");
        }
        // The scheme record (src_pattern) is loaded only for a positive id.
        if (schemeId > 0l) {
            return BusinessDataServiceHelper.loadSingle(Long.valueOf(schemeId), "src_pattern");
        }
        return null;
    }
}
