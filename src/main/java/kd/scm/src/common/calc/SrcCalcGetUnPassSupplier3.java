/*
 * Puts src_bidassess_tec under entityname in the custom map, then calls
 * SrcCalcHelper.getNoPassSupplierMap with that same context.
 */
package kd.scm.src.common.calc;

/**
 * 获取未通过供应商(技术评审单)
 */
public class SrcCalcGetUnPassSupplier3 implements ISrcCalculate{
	private static final long serialVersionUID = 1L;
	@Override
	public void process(SrcCalcContext context) {
		context.getCustomMap().put("entityname","src_bidassess_tec");
		SrcCalcHelper.getNoPassSupplierMap(context);
	}
}
