/*
 * Cancels replies on question bills as a server operation. It asks for the responder, reply time
 * and source bill id to be loaded, then passes each bill to the facade's un-reply call inside the
 * operation transaction. A failed context for any bill cancels the operation, though the remaining
 * bills in the loop are still passed to the facade.
 */
package kd.scm.src.common.question.reply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scm.pds.common.question.PdsQuestionContext;
import kd.scm.pds.common.question.PdsQuestionFacade;

/**
 * 寻源-答疑回复单取消回复操作.
 */
public class SrcQuestionUnReplyOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Fields added here are loaded into the data entities that beginOperationTransaction later
        // receives.
        e.getFieldKeys().add("responder");
        e.getFieldKeys().add("replytime");
        e.getFieldKeys().add("srcbillid");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] billObjs = args.getDataEntities();
        for (DynamicObject billObj : billObjs) {
            PdsQuestionContext context = PdsQuestionFacade.questionUnReply(billObj);
            // The flag is only ever set to true, so one failure is not undone by later successes.
            if (!context.isSucced()) {
                args.setCancelOperation(true);
            }
        }
    }
}
