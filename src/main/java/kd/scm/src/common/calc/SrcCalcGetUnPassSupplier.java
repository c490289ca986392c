/*
 * Stores src_aptituderesultf7 under the custom-map key entityname, then calls
 * SrcCalcHelper.getNoPassSupplierMap with the same context.
 */
package kd.scm.src.common.calc;

/**
 * 获取未通过供应商
 */
public class SrcCalcGetUnPassSupplier implements ISrcCalculate{
	private static final long serialVersionUID = 1L;
	@Override
	public void process(SrcCalcContext context) {
		context.getCustomMap().put("entityname","src_aptituderesultf7");
		SrcCalcHelper.getNoPassSupplierMap(context);
		
	}
	

}
