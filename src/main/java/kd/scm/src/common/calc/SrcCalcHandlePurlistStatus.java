/*
 * Moves the project's purchase list rows from to-quote or quoted to opened. This happens only for
 * projects whose source type number is one of four values: input price, direct purchase, net
 * purchase or internal sale. A marker keyed by this class's simple name in the global custom map
 * limits the update to one completed run per global context.
 */
package kd.scm.src.common.calc;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 更新项目明细状态
 */
public class SrcCalcHandlePurlistStatus implements ISrcCalculate{
	private static final long serialVersionUID = 1L;
	
	@Override 
	public void process(SrcCalcContext context) {
		BizLog.log("#### SrcCalcHandlePurlistStatus process");
		//判断是否已经修改状态
		if (null != context.getGlobalContext().getCustomMap().get(SrcCalcHandlePurlistStatus.class.getSimpleName())) {
	        return;
	    }
		BizLog.log("#### SrcCalcHandlePurlistStatus process to continue");
		String sourceType = context.getProjectObj().getString("sourcetype.number");
		Collection<String> originlList = SourceTypeEnums.getValues(new String[] {SourceTypeEnums.INPUT_PRICE.getValue(),
				SourceTypeEnums.DIRECT_PUR.getValue(),SourceTypeEnums.NET_PUR.getValue(), 
				SourceTypeEnums.INTERNAL_SALE.getValue()});
		// Other source types skip the update but still reach the marker line, so they are not
		// checked again in this global context.
		if(originlList.contains(sourceType)) {
			//修改项目明细的状态从报价中、已报价变成已开标状态
			BizLog.log("#### SrcCalcHandlePurlistStatus start to updatestatus.");
			QFilter qFilter = new QFilter("project.id", "=", context.getBillId());
			qFilter.and(ExtFilterUtils.getStringFilter("entrystatus", 
					PdsCommonUtils.buildSet(new String[] {ProjectStatusEnums.TOQUOTE.getValue()
							,ProjectStatusEnums.QUOTED.getValue()})));
			
			DynamicObject[] purlistObjs = BusinessDataServiceHelper.load("src_purlistf7",
					"entrystatus", new QFilter[] {qFilter});
			// With no matching rows the method returns before the marker is set, so a later call
			// in the same global context queries again.
			if (purlistObjs == null || purlistObjs.length == 0) {
				return;
			}
			for (DynamicObject dynamicObject : purlistObjs) {
				dynamicObject.set("entrystatus", ProjectStatusEnums.OPENED.getValue());
			}
			SaveServiceHelper.save(purlistObjs);
		}
		context.getGlobalContext().getCustomMap().put(SrcCalcHandlePurlistStatus.class.getSimpleName(), true);
	}

}
