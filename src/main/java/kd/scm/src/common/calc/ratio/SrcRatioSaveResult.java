/*
 * Saves the calculated purchase-list rows, winning suppliers and sign suppliers, each only when
 * its array is non-empty. Saving winners first removes the src_decisionsumsign rows tied to their
 * ids, and this happens before the sign suppliers are saved.
 */
package kd.scm.src.common.calc.ratio;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.src.common.calc.SrcCalcContext;

/**
 * 保存计算结果
 *
 */
public class SrcRatioSaveResult implements ISrcRatioResult {

	@Override
	public void process(SrcCalcContext context) {
		try {
			if (null != context.getPurlistObjs() && context.getPurlistObjs().length > 0) {
				SaveServiceHelper.save(context.getPurlistObjs());
			}
			if (context.getWinSupplierObjs() != null && context.getWinSupplierObjs().length > 0) {
				SaveServiceHelper.save(context.getWinSupplierObjs());
				// Collects the winners' ids, and these are matched against each sign row's billid.
				Set<Long> entryIdSet = new HashSet<>(context.getWinSupplierObjs().length);
				for (DynamicObject winSupObj : context.getWinSupplierObjs()) {
					entryIdSet.add(winSupObj.getLong("id"));
				}
				// 删除已有的拟定中标列表
				QFilter filter = new QFilter("billid", "in", entryIdSet);
				// Deleting before the sign suppliers are saved keeps the delete from removing rows
				// written in this same call.
				DeleteServiceHelper.delete("src_decisionsumsign", filter.toArray());
			}
			if (context.getSignSupplierObjs() != null && context.getSignSupplierObjs().length > 0) {
				SaveServiceHelper.save(context.getSignSupplierObjs());

			}
		} catch (Exception e) {
			// Any failure, including a save or delete error, is rethrown as a business exception
			// whose message is the full stack trace.
			throw new KDBizException(ExceptionUtil.getStackTrace(e));
		}

	}

}
