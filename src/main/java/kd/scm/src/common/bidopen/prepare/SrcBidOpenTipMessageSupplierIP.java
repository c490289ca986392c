/*
 * Runs as a bid-opening preparation step. It wraps the bill in a new ExtPluginContext, runs the
 * extension plugins registered under IPdsSupplierIPVerify, and copies any non-empty message they
 * leave back onto the bid-opening context.
 */
package kd.scm.src.common.bidopen.prepare;

import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.src.common.bidopen.ISrcBidOpenPrepare;
import kd.scm.src.common.bidopen.SrcBidOpenContext;

/**
 * 供应商IP验证
 *
 */
public class SrcBidOpenTipMessageSupplierIP implements ISrcBidOpenPrepare {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcBidOpenContext context) {
        this.verifySupplierIP(context);

    }

    /**
     * 供应商IP验证
     *
     * @param args
     */
    @SuppressWarnings("unchecked")
    protected void verifySupplierIP(SrcBidOpenContext args) {
        ExtPluginContext context = new ExtPluginContext();
        context.setBillObj(args.getBillObj());
        ExtPluginFactory.executeExtplugin("IPdsSupplierIPVerify", context, true);
        // A null or empty message leaves the bid-opening context's message as it was, so an
        // earlier message is not cleared.
        if (null != context.getMessage() && context.getMessage().length() > 0) {
            args.setMessage(context.getMessage());
        }
    }
}
