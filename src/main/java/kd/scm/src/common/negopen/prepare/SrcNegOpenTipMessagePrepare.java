/*
 * Warns, before a negotiation is opened, which suppliers on the negotiation rows have no audited
 * quote in this round. It refills the context through the facade, then compares the quote bills'
 * supplier ids with the rows' supplier ids. If any supplier is missing, it sets a message that
 * joins their names.
 */
package kd.scm.src.common.negopen.prepare;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.src.common.negopen.ISrcNegOpenPrepare;
import kd.scm.src.common.negopen.SrcNegOpenContext;
import kd.scm.src.common.negopen.SrcNegOpenFacade;

/**
 * 议价开标前提示：本轮议价中尚未报价的供应商
 */
public class SrcNegOpenTipMessagePrepare implements ISrcNegOpenPrepare {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcNegOpenContext context) {
        // The quote bills and negotiation rows read below are filled by this call.
        SrcNegOpenFacade.getNegBillInfo(context);
        Set<Long> quotedSupplierIds = new LinkedHashSet<Long>();
        for (DynamicObject quotebillObj : context.getQuotebillObjs()) {
            quotedSupplierIds.add(quotebillObj.getLong("supplier.id"));
        }
        // A linked set keeps first-seen order and lists a supplier with several rows only once,
        // e.g. names A, B, A give "A、B".
        Set<String> unQuotedNames = new LinkedHashSet<String>();
        for (DynamicObject negEntryRow : context.getNegEntryRows()) {
            if (!quotedSupplierIds.contains(negEntryRow.getLong("supplier.id"))) {
                unQuotedNames.add(negEntryRow.getString("supplier.name"));
            }
        }
        // When every supplier has quoted, no message is set, and the context keeps whatever
        // message it already had.
        if (unQuotedNames.size() > 0) {
            context.setMessage(String.format(ResManager.loadKDString("供应商%s本轮未报价。",
                    "SrcNegOpenTipMessagePrepare_0", "scm-src-common", new Object[0]),
                    String.join("、", unQuotedNames)));
        }
    }
}
