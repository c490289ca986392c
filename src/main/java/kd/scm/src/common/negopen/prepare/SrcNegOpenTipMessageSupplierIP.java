/*
 * Prepare step for opening a negotiation. It runs the "IPdsSupplierIPVerify" extension plugins
 * against the negotiation bill's project and copies any non-empty message they produce onto the
 * negotiation context.
 */
package kd.scm.src.common.negopen.prepare;

import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.src.common.negopen.ISrcNegOpenPrepare;
import kd.scm.src.common.negopen.SrcNegOpenContext;

public class SrcNegOpenTipMessageSupplierIP implements ISrcNegOpenPrepare {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcNegOpenContext context) {
		verifySupplierIP(context);
	}

	protected void verifySupplierIP(SrcNegOpenContext args) {
		ExtPluginContext context = new ExtPluginContext();
		context.setBillObj(args.getNegBillObj().getDynamicObject("project"));
		ExtPluginFactory.executeExtplugin("IPdsSupplierIPVerify", context, true);
		// If the message is null or empty, setMessage is never called, so whatever message the
		// context already holds stays.
		if (null != context.getMessage() && context.getMessage().length() > 0) {
			args.setMessage(context.getMessage().toString());
		}
	}

}
