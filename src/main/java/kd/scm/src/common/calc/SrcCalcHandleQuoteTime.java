/*
 * Stamps the current server time as the quote date on the project's purchase list rows, at most
 * once per global calculation context. Only rows of bill type 2 or 4 in entry status C that match
 * the quotedate condition are loaded and updated.
 */
package kd.scm.src.common.calc;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;

public class SrcCalcHandleQuoteTime implements ISrcCalculate {

	private static final long serialVersionUID = 1L;

	/**
     * 此处更新分项报价单的报价时间
     */
	@Override
	public void process(SrcCalcContext context) {
		
		if (context.getGlobalContext().isHandleQuoteTime()) {
	        return;
	    }
		// One timestamp is taken up front, so every updated row gets the same quote date.
		Date quoteDate = TimeServiceHelper.now();
		boolean isChanged = false;
        //需求池、比选单创建的数据
        QFilter quoteFilter = new QFilter("project.id", "=", context.getBillId());
        quoteFilter.and("quotedate", "is null", quoteDate);
        quoteFilter.and("billtype", "in", PdsCommonUtils.buildSet(new String[] {"2", "4"}));
        quoteFilter.and("entrystatus", "=", "C");
        DynamicObject[] purlistObjs = BusinessDataServiceHelper.load("src_purlistf7", "quotedate", new QFilter[] {quoteFilter});
        if (purlistObjs != null && purlistObjs.length > 0) {
        	isChanged = true;
        	for (DynamicObject purlistObj : purlistObjs) {
        		purlistObj.set("quotedate", quoteDate);
            }
        }
        if (isChanged) {
            SaveServiceHelper.save(purlistObjs);
        }
        // Set even when nothing matched, which ends this step for the rest of the global context.
        context.getGlobalContext().setHandleQuoteTime(true);
	}

}
