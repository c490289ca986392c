/*
 * Saves everything the scoring run left on the context: assessment rows, manual business scores,
 * updated purchase-list rows, per-package supplier amounts and compare-config records. Each group
 * is saved through SaveServiceHelper, and only when it is present and not empty.
 */
package kd.scm.src.common.calc.rank;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.src.common.calc.SrcCalcContext;

/**
 * 
 * @desc 清标结果保存实现类
 */
public class SrcRankSaveResult implements ISrcRankResult {

	@Override
	public void process(SrcCalcContext context) {
		// Any exception from the saves is rethrown as a KDBizException that carries the full stack
		// trace text. Saves that finished before the failure are not undone here.
		try {
			saveResult(context);
		} catch (Exception e) {
			throw new KDBizException(ExceptionUtil.getStackTrace(e));
		}
	}

	/**
	 * 
	 * @param context 组件上下文
	 * 
	 */
	protected void saveResult(SrcCalcContext context) {

		// 保存所有评标结果记录
		if (context.getAllAssessList() != null && context.getAllAssessList().size() > 0) {
			// The list is copied into an array of its own size, because the save helper takes an
			// array.
			SaveServiceHelper.save(context.getAllAssessList().toArray(new DynamicObject[context.getAllAssessList().size()]));
		}
		
		if (context.getAllManualScoreList() != null && context.getAllManualScoreList().size() > 0) {//保存商务专家手工打分
			SaveServiceHelper.save(context.getAllManualScoreList().toArray(new DynamicObject[context.getAllManualScoreList().size()]));
		}
		
		// 更新采购清单评标结果
		if (context.getPurlistList() != null && context.getPurlistList().size() > 0) {
			SaveServiceHelper.save(context.getPurlistList().toArray(new DynamicObject[context.getPurlistList().size()]));
		}
		
		if (context.getPkgAmountObjs() != null && context.getPkgAmountObjs().length > 0) {
			//保存所有包下供应商评标金额记录
			SaveServiceHelper.save(context.getPkgAmountObjs());
		}
		//预算金额，有效投标金额缓存
		if (context.getCompareCfgObjs() !=null && context.getCompareCfgObjs().length>0) {
			SaveServiceHelper.save(context.getCompareCfgObjs());
		}
	}
}
