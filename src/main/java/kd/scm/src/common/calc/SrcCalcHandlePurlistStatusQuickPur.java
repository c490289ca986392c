/*
 * Handles quick-purchase projects when the calculation runs for src_decision or src_predecision.
 * It moves the purchase list rows that have a supplier from to-quote or quoted to opened. A marker
 * named after the class in the global custom map stops repeat runs. The marker is written only
 * after a save, so every early return leaves it unset.
 */
package kd.scm.src.common.calc;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.enums.PdsFlowConfigEnum;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 更新项目明细状态 （快速采购）
 */
public class SrcCalcHandlePurlistStatusQuickPur  implements ISrcCalculate{
	private static final long serialVersionUID = 1L;
	@Override
	public void process(SrcCalcContext context) {
		if (null != context.getGlobalContext().getCustomMap().get("SrcCalcHandlePurlistStatusQuickPur")) {
	        return;
	    }
		String entityId = context.getEntityName();
		if(!"src_decision".equals(entityId) && !"src_predecision".equals(entityId)) {
			return;
		}
		// A project without a source class, or one whose source class number differs from the
		// QUICK_PUR code, is left untouched.
		DynamicObject  sourceClassObj = context.getProjectObj().getDynamicObject("sourceclass");
		if(null == sourceClassObj) {
			return;
		}
		if(!Objects.equals(PdsFlowConfigEnum.QUICK_PUR.getCode(), sourceClassObj.getString("number"))) {
			return;
		}
		String tenderType = context.getProjectObj().getString("srctype.tendertype");
		if(Objects.equals(tenderType,"2")) {
			
		}
		  //修改项目明细的状态从报价中、已报价变成已开标状态
		QFilter qFilter = new QFilter("project", "=", context.getBillId());
		// supplier > 0 keeps only rows bound to a supplier, unlike the general status step, which
		// matches every row of the project.
		qFilter.and("supplier", ">", 0);
		qFilter.and(ExtFilterUtils.getStringFilter("entrystatus", 
				PdsCommonUtils.buildSet(new String[] {ProjectStatusEnums.TOQUOTE.getValue(),
						ProjectStatusEnums.QUOTED.getValue()})));
		
		DynamicObject[] purlistObjs = BusinessDataServiceHelper.load("src_purlistf7",
				"entrystatus", new QFilter[] {qFilter});
		if (purlistObjs == null || purlistObjs.length == 0) {
			return;
		}
		for (DynamicObject dynamicObject : purlistObjs) {
			dynamicObject.set("entrystatus", ProjectStatusEnums.OPENED.getValue());
		}
		SaveServiceHelper.save(purlistObjs);
		context.getGlobalContext().getCustomMap().put("SrcCalcHandlePurlistStatusQuickPur", Boolean.TRUE);
	}

}
