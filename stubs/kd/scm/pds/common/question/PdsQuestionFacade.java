// Stand-in for the shared sourcing module's question facade: only what this project calls.
package kd.scm.pds.common.question;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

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
}
