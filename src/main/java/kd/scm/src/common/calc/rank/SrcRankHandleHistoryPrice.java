/*
 * Refreshes the historical reference prices on the context's quote rows, at most once per global
 * context, using a "1" marker under this class's simple name in the global custom map. It passes
 * the project bill, the rows, and parameters naming the currency, material, unit and org fields to
 * the "ISrcReferPriceHandler_purlist" extension through PdsPurlistUtils.executeReferPrice.
 */
package kd.scm.src.common.calc.rank;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.util.PdsPurlistUtils;
import kd.scm.src.common.calc.SrcCalcContext;

/**
 * @descripation 处理历史参考价
 */
public class SrcRankHandleHistoryPrice implements ISrcRankResult {
    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcCalcContext context) {
        // 判断是否已处理过
        Object isProcessed = context.getGlobalContext().getCustomMap()
                .get(SrcRankHandleHistoryPrice.class.getSimpleName());
        if (null != isProcessed && isProcessed.toString().equals("1")) {
            return;
        }

        // The marker is set even when there are no rows, so later calls in the same global context
        // skip the update even if rows appear.
        if (null != context.getPurlistObjs() && context.getPurlistObjs().length > 0) {//更新历史参考价
            this.updateReferPrice(context);
        }

        // 设置标识，仅处理过1次
        context.getGlobalContext().getCustomMap().put(SrcRankHandleHistoryPrice.class.getSimpleName(), "1");
    }

    public void updateReferPrice(SrcCalcContext calcContext) {
        ExtPluginContext context = new ExtPluginContext();
        DynamicObject billObj = calcContext.getProjectObj();
        context.setBillObj(billObj);
        context.setRows(calcContext.getPurlistObjs());
        // Currency and purchasing org come from the project bill as ids, while the other entries
        // name the fields read on each quote row.
        context.getParamMap().put("currency", billObj.getLong("currency.id"));
        context.getParamMap().put("fieldnamecurrency", "curr.id");
        context.getParamMap().put("fieldnamematerial", "material.id");
        context.getParamMap().put("fieldnameunit", "unit.id");
        context.getParamMap().put("purorg", billObj.getLong("org.id"));
        context.getParamMap().put("orgfieldname", "org");
        PdsPurlistUtils.executeReferPrice("ISrcReferPriceHandler_purlist", context, false);
    }

}
