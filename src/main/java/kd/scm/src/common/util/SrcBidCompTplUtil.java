/*
 * Walks a project's main-flow rows (entrymainflow) and their sub-flow rows (entrysubflow) to find
 * nodes by business object number or by processing status. It also reads the template's component
 * keys to sort projects into those that get quotes, tenders or both. The three sorting methods
 * share isCreateQuote and isCreateTender, so a project with neither kind of component lands in
 * none of their results.
 */
package kd.scm.src.common.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.SubEntryType;
import kd.scm.pds.common.enums.ProcessStatusEnums;
import kd.scm.pds.common.util.TemplateUtil;

/**
 * 项目流程模板的公共方法
 */
public class SrcBidCompTplUtil {

	/**
	 * 项目流程（主流程及其子流程）中是否含该业务对象的节点
	 */
	public static boolean hasNode(DynamicObject billObj, String nodeEntity) {
		// Each main row is checked before its own sub rows, and the walk stops at the first match.
		for (DynamicObject mainRow : billObj.getDynamicObjectCollection("entrymainflow")) {
			if (nodeEntity.equals(mainRow.getString("bizobject.number"))) {
				return true;
			}
			for (DynamicObject subRow : mainRow.getDynamicObjectCollection("entrysubflow")) {
				if (nodeEntity.equals(subRow.getString("subbizobject.number"))) {
					return true;
				}
			}
		}
		return false;
	}

    /**
     * 需按来源单据特殊处理的扩展对象：names of the project's extension objects that are created once a
     * source bill instead of being keyed by the project. This module names no such object.
     */
    public static Map<String, String> getSpecialHandleExtObjs() {
        // Returns a fresh empty map on every call, so callers never share it.
        return new HashMap<>(4);
    }

    /**
     * 流程中该业务对象的节点行（主流程行或子流程行），没有时为空；isOnlyMainFlow为真时只查主流程
     */
    public static DynamicObject getCurrNode(DynamicObject billObj, String nodeEntity, boolean isOnlyMainFlow) {
        for (DynamicObject mainRow : billObj.getDynamicObjectCollection("entrymainflow")) {
            if (nodeEntity.equals(mainRow.getString("bizobject.number"))) {
                return mainRow;
            }
            // With isOnlyMainFlow set, sub rows are skipped entirely, so a node that exists only
            // as a sub-flow row gives null.
            if (isOnlyMainFlow) {
                continue;
            }
            for (DynamicObject subRow : mainRow.getDynamicObjectCollection("entrysubflow")) {
                if (nodeEntity.equals(subRow.getString("subbizobject.number"))) {
                    return subRow;
                }
            }
        }
        return null;
    }

    /**
     * 流程中处理中的节点行：处理中的子流程行优先于其主流程行，流程未启动时为空
     */
    public static DynamicObject getProcessingNode(DynamicObject billObj) {
        String processing = ProcessStatusEnums.PROCESSING.getValue();
        for (DynamicObject mainRow : billObj.getDynamicObjectCollection("entrymainflow")) {
            // Sub rows are checked before their main row: if a main row and one of its sub rows
            // are both processing, the sub row is returned.
            for (DynamicObject subRow : mainRow.getDynamicObjectCollection("entrysubflow")) {
                if (processing.equals(subRow.getString("subflowbizstatus"))) {
                    return subRow;
                }
            }
            if (processing.equals(mainRow.getString("flowbizstatus"))) {
                return mainRow;
            }
        }
        return null;
    }

    /**
     * 采购清单是否需要审核：其子流程节点设置了需要审核
     */
    public static boolean isNeedAudit(DynamicObject purlistObj) {
        DynamicObject nodeRow = getCurrNode(purlistObj, "src_purlist", false);
        // Only a sub-flow row is read for subisaudit; a match on a main-flow row gives false.
        return null != nodeRow && nodeRow.getDataEntityType() instanceof SubEntryType
                && nodeRow.getBoolean("subisaudit");
    }

    /**
     * 自动发布的项目：流程中没有发标节点
     */
    public static DynamicObject[] getAutoPublishObjs(DynamicObject[] objs) {
        // hasNode also searches sub-flows, so a publish node that sits only in a sub-flow also
        // keeps the project out of this result.
        return Arrays.stream(objs).filter(obj -> !hasNode(obj, "src_bidpublish")).toArray(DynamicObject[]::new);
    }

    /**
     * 只生成报价单的项目：模板有采购清单组件，没有标书组件
     */
    public static DynamicObject[] getOnlyCreateQuoObjs(DynamicObject[] objs) {
        // For example, a template with a purchase-list component and src_biddoc_tnd goes only to
        // getAllCreateObjs, not here.
        return Arrays.stream(objs).filter(obj -> isCreateQuote(obj) && !isCreateTender(obj))
                .toArray(DynamicObject[]::new);
    }

    /**
     * 只生成投标单的项目：模板有标书组件，没有采购清单组件
     */
    public static DynamicObject[] getOnlyCreateTenderObjs(DynamicObject[] objs) {
        return Arrays.stream(objs).filter(obj -> !isCreateQuote(obj) && isCreateTender(obj))
                .toArray(DynamicObject[]::new);
    }

    /**
     * 报价单、投标单都生成的项目
     */
    public static DynamicObject[] getAllCreateObjs(DynamicObject[] objs) {
        return Arrays.stream(objs).filter(obj -> isCreateQuote(obj) && isCreateTender(obj))
                .toArray(DynamicObject[]::new);
    }

    private static boolean isCreateQuote(DynamicObject obj) {
        List<String> compKeys = TemplateUtil.getAllCompKeyListByTplEntry(obj);
        // Keeps only the keys that are also purchase-list component keys; any key left means the
        // project gets quotes.
        compKeys.retainAll(TemplateUtil.getPurListCompKeySet());
        return compKeys.size() > 0;
    }

    private static boolean isCreateTender(DynamicObject obj) {
        List<String> compKeys = TemplateUtil.getAllCompKeyListByTplEntry(obj);
        // Either bid-document key is enough, and a template with both counts the same.
        return compKeys.contains("src_biddoc_src") || compKeys.contains("src_biddoc_tnd");
    }
}
