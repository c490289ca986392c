package kd.scm.src.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 项目流程模板的公共方法
 */
public class SrcBidCompTplUtil {

	/**
	 * 项目流程（主流程及其子流程）中是否含该业务对象的节点
	 */
	public static boolean hasNode(DynamicObject billObj, String nodeEntity) {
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
        return new HashMap<>(4);
    }
}
