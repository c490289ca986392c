/*
 * Fills the shared SrcCalcContext with the purchase list rows that later calculation steps work
 * on. It also builds a supplier-id-to-type map from those rows, so later steps read both from the
 * context instead of loading them again.
 */
package kd.scm.src.common.calc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.enums.ProjectStatusEnums;

/**
 * 加载参与计算的采购清单行：有采购清单过滤条件时按该条件，否则取本项目（当前包件）已开标的行。
 */
public class SrcCalcGetPurlist implements ISrcCalculate {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcCalcContext context) {
		QFilter qfilter = context.getPurlistFilter();
		if (null == qfilter) {
			qfilter = new QFilter("project.id", "=", context.getBillId());
			if (null != context.getPackageFilter()) {
				qfilter.and(context.getPackageFilter());
			}
			qfilter.and("entrystatus", "=", ProjectStatusEnums.OPENED.getValue());
		}
		DynamicObject[] purlistObjs = BusinessDataServiceHelper.load("src_purlistf7",
				DynamicObjectUtil.getSelectfields("src_purlistf7", false), new QFilter[] { qfilter });
		// 供应商类型：供应商id -> suppliertype
		for (DynamicObject purlistObj : purlistObjs) {
			// Runs once per row, so a supplier that appears on several rows is written several
			// times and the last loaded row's type wins. Keys left by earlier runs stay in the
			// map, because it is never cleared here.
			context.getSupTypeMap().put(purlistObj.getString("supplier.id"), purlistObj.getString("suppliertype"));
		}
		context.setPurlistObjs(purlistObjs);
	}
}
