/*
 * Fills the delivery date on the purchase list rows of the bill's project, once per global
 * calculation context. Rows of bill type 2 or 4 in entry status C that match the deliverdate
 * condition get SrcDateUtils.getMaxDate(), and all of them are saved in one call.
 */
package kd.scm.src.common.calc;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SrcDateUtils;

/**
 * 更新采购清单明细的交货日期
 */
public class SrcCalcHandleDeliverTime implements ISrcCalculate {
	
	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcCalcContext context) {
		if (context.getGlobalContext().isHandleDeliverTime()) {
	        return;
	    }
		Date deliverDate = SrcDateUtils.getMaxDate();
		boolean isChanged = false;
        // 需求池、比选单创建的数据
        QFilter deliverFilter = new QFilter("project.id", "=", context.getBillId());
        deliverFilter.and("deliverdate", "is null", deliverDate);
        deliverFilter.and("billtype", "in", PdsCommonUtils.buildSet(new String[] {"2", "4"}));
        deliverFilter.and("entrystatus", "=", "C");
        DynamicObject[] purlistObjs = BusinessDataServiceHelper.load("src_purlistf7", "deliverdate", new QFilter[] {deliverFilter});
        // isChanged is true exactly when rows were loaded, which keeps save from running on a null
        // or empty array.
        if (purlistObjs != null && purlistObjs.length > 0) {
        	isChanged = true;
        	for (DynamicObject purlistObj : purlistObjs) {
        		purlistObj.set("deliverdate", deliverDate);
            }
        }
        if (isChanged) {
            SaveServiceHelper.save(purlistObjs);
        }
        // The flag is set even when no row matched, so a repeat call in the same global context
        // does nothing further.
        context.getGlobalContext().setHandleDeliverTime(true);
	}
}
