package kd.scm.src.common.util;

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
}
