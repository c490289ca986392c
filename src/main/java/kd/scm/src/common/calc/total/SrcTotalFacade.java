/*
 * Runs the total calculation as four stages in a fixed order on one context built from the entity
 * name, bill id and shared global context: init, prepare, process and result. Each stage is keyed
 * by the simple name of its stage interface. getInstance casts the single instance that
 * ExtPluginFactory holds under this class name.
 */
package kd.scm.src.common.calc.total;

import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.src.common.calc.ISrcCalcFacade;
import kd.scm.src.common.calc.SrcCalcContext;
import kd.scm.src.common.calc.SrcCalcHelper;
import kd.scm.src.common.calc.SrcGlobalCalcContext;

public class SrcTotalFacade implements ISrcCalcFacade {
	private static final long serialVersionUID = 1L;

	@Override
	public void calculate(String entityName, long billId, SrcGlobalCalcContext globalContext, boolean isResetPurlist) {
		SrcCalcContext context = SrcCalcHelper.createContext(entityName, billId, globalContext, isResetPurlist);
		initContext(context, ISrcTotalInit.class.getSimpleName());
		prepareData(context, ISrcTotalPrepare.class.getSimpleName());
		handleData(context, ISrcTotalProcess.class.getSimpleName());
		handleResult(context, ISrcTotalResult.class.getSimpleName());
	}

	public static SrcTotalFacade getInstance() {
		return (SrcTotalFacade) ExtPluginFactory.getInstance().getExtPluginInstanceSingle(SrcTotalFacade.class.getName());
	}
}
