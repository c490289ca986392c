// Stand-in for the shared sourcing module's question facade: only what this project calls.
package kd.scm.pds.common.question;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginFactory;

public class PdsQuestionFacade {

    /**
     * Whether a reply may pick the question bills in paramMap "billid": each must exist and be
     * audited (billstatus C).
     */
    public static PdsQuestionContext replySelectVerify(String entityId, Map<String, Object> paramMap) {
        PdsQuestionContext context = new PdsQuestionContext();
        List<?> billIds = (List<?>) paramMap.get("billid");
        DynamicObject[] bills = BusinessDataServiceHelper.load(billIds.toArray(), entityId);
        boolean allAudited = bills.length == billIds.size();
        for (DynamicObject bill : bills) {
            allAudited &= "C".equals(bill.getString("billstatus"));
        }
        context.setSucced(allAudited);
        return context;
    }

    /** Runs the question handlers registered under the step's number on the context. */
    private static PdsQuestionContext execute(String number, PdsQuestionContext context) {
        List<IPdsQuestionHandler> handlers = ExtPluginFactory.getInstance().getExtPluginInstances(number, null);
        for (IPdsQuestionHandler handler : handlers) {
            handler.process(context);
        }
        return context;
    }

    private static PdsQuestionContext context(IFormView view, BeforeF7SelectEvent evt) {
        PdsQuestionContext context = new PdsQuestionContext();
        context.setView(view);
        context.setBeforeF7Evt(evt);
        return context;
    }

    /** Before an F7 list of a question page opens. */
    public static PdsQuestionContext queryBeforeF7Select(IFormView view, BeforeF7SelectEvent evt) {
        return execute("PdsQuestionQueryFilter", context(view, evt));
    }

    /** When a question page opens. */
    public static PdsQuestionContext queryPageInit(IFormView view) {
        return execute("PdsQuestionQueryPageInit", context(view, null));
    }

    /** Before a question is saved: a failed check gives succed false and the message. */
    public static PdsQuestionContext queryBeforeSave(IFormView view, String origin) {
        PdsQuestionContext context = context(view, null);
        context.setOrigin(origin);
        return execute("PdsQuestionQueryVerify", context);
    }

    /** Before an F7 list of a reply page opens. */
    public static PdsQuestionContext replyBeforeF7Select(IFormView view, BeforeF7SelectEvent evt) {
        return execute("PdsQuestionReplyFilter", context(view, evt));
    }

    /** When a reply page opens. */
    public static PdsQuestionContext replyPageInit(IFormView view) {
        return execute("PdsQuestionReplyPageInit", context(view, null));
    }

    /**
     * Takes back the reply of a question bill: clears its responder and reply time and saves it.
     * A bill that has no reply fails.
     */
    public static PdsQuestionContext questionUnReply(DynamicObject billObj) {
        PdsQuestionContext context = new PdsQuestionContext();
        if (billObj.getDynamicObject("responder") == null && billObj.getDate("replytime") == null) {
            context.setSucced(false);
            context.setMessage("单据尚未回复，不能取消回复。");
            return context;
        }
        billObj.set("responder", null);
        billObj.set("replytime", null);
        SaveServiceHelper.save(new DynamicObject[] {billObj});
        return context;
    }
}
