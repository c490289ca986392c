/*
 * Stores src_aptituderesult2f7 under the custom-map key entityname before calling
 * SrcCalcHelper.getNoPassSupplierMap with the same context.
 */
package kd.scm.src.common.calc;

/**
 * 获取未通过供应商(双资格)
 */
public class SrcCalcGetUnPassSupplier2 implements ISrcCalculate{
	private static final long serialVersionUID = 1L;
	@Override
	public void process(SrcCalcContext context) {
		context.getCustomMap().put("entityname","src_aptituderesult2f7");
		SrcCalcHelper.getNoPassSupplierMap(context);
	}
}
