/*
 * Auto-scores one index by finding the current supplier among the index object's supentryentity
 * rows and taking that row's score. It runs only when no earlier plugin has already scored.
 * Nothing changes when there is no index object, no supplier rows, or no row whose supplier id
 * equals the context's supplier id.
 */
package kd.scm.src.common.score.autoscore;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.src.common.score.SrcScoreContext;

/**
 * 评分：根据供应商自动取分
 *
 */
public class SrcAutoScoreBySupplier implements ISrcAutoScore{

    private static final long serialVersionUID = 1L;

    /**
     * 根据供应商自动取分
     */
    @Override
    public void process(SrcScoreContext context) {
        //已经存在上一个插件处理的自动评分结果，不再处理
        if (!context.isAutoScored()) {
            calcScoreBySupplier(context);
        }
    }

    /**
     * 根据供应商自动取分
     *
     * @param context
     */
    protected void calcScoreBySupplier(SrcScoreContext context) {
        if (null == context.getIndexObj()) {
            return;
        }
        DynamicObjectCollection supplierRows = context.getIndexObj().getDynamicObjectCollection("supentryentity");
        if ((null == supplierRows || supplierRows.size() == 0)) {
            return;
        }
        List<DynamicObject> supplierList
                = supplierRows.stream().filter(e -> {
            return (context.getSupplierId() == (e.getLong("supplier.id")));
        }).collect(Collectors.toList());

        // If the same supplier appears in several rows, the first row's score is used.
        if (supplierList != null && supplierList.size() > 0) {
            context.setScore(supplierList.get(0).getBigDecimal("score"));
            context.setAutoScored(true);
        }
    }
}
