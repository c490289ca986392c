/*
 * Both steps share one context. When the vie-bill step leaves isSucced false, the purchase-list
 * step is skipped and the context keeps that step's result.
 */
package kd.scm.src.common.vie;

import kd.scm.pds.common.vie.PdsVieContext;

/**
 * The finish of a vie when no finish step is registered: the vie bill, then, while that succeeded,
 * the purchase list.
 */
public class SrcVieFinish implements ISrcVieFinish {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(PdsVieContext context) {
        new SrcVieFinishVieBill().process(context);
        if (context.isSucced()) {
            new SrcVieFinishPurlist().process(context);
        }
    }
}
