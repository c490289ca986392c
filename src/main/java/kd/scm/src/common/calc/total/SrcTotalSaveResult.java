/*
 * Saves the results of a calculation run from the shared SrcCalcContext: first the weighted
 * candidate bill objects, then the purchase-list row objects, skipping either array when it is
 * null or empty.
 */
package kd.scm.src.common.calc.total;

import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.src.common.calc.SrcCalcContext;

/**
 * @Description 保存计算结果
 **/
public class SrcTotalSaveResult implements ISrcTotalResult{

    @Override
    public void process(SrcCalcContext context) {
        try {
            //更新加权备选单据
            if(null != context.getBillObjs() && context.getBillObjs().length > 0){
                SaveServiceHelper.save(context.getBillObjs());
            }
            //更新目录行备选
            if(null != context.getPurlistObjs() && context.getPurlistObjs().length > 0){
                SaveServiceHelper.save(context.getPurlistObjs());
            }
        }catch (Exception e){
            // A failure in either save is rethrown as a business exception carrying the stack
            // trace text, so a failure in the first save also skips the second.
            throw new KDBizException(ExceptionUtil.getStackTrace(e));
        }
    }
}
