/*
 * Builds urge-notice links to the src_memberclarify list. The link carries the project id taken
 * from the event source rather than each business key, and an operation-specific basetype.
 */
package kd.scm.src.common.event;

import com.alibaba.fastjson.JSONArray;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.scm.pds.common.util.PdsUrlUtil;

public class SrcScoreTaskSendUrgeMsg implements IEventServicePlugin {

    /**
     * Every business key maps to the same URL, because pkId is the project from the first source
     * entry. Returns null, not an empty map, when the source does not parse to an array.
     */
    @Override
    public Map<String, String> buildBillUrl(KDBizEvent evt) {
        String baseType;
        String operation = ((EntityEvent) evt).getOperation();
        // basetype is 4 or 7 for the aptitude audit operations and empty for any other operation.
        switch (operation) {
            case "aptitudeauditsendmsg":
                baseType = "4";
                break;
            case "aptitudeaudit2sendmsg":
                baseType = "7";
                break;
            default:
                baseType = "";
        }
        List<String> billIds = ((EntityEvent) evt).getBusinesskeys();

        Long projectId = null;
        String source = evt.getSource();
        JSONArray sourceArray = JSONArray.parseArray(source);
        if (Objects.nonNull(sourceArray)) {
            // Only the first source entry is read, and it must contain a project object with an
            // id.
            projectId = sourceArray.getJSONObject(0).getJSONObject("project").getLong("id");
        }
        // A missing project id yields null, so the caller receives no URL map at all.
        if(null==projectId){
            return null;
        }
        Map<String, String> urlMaps = new HashMap<>(16);
        // An effectively final copy is needed because the lambda below cannot capture projectId,
        // which is reassigned above.
        Long finalProjectId = projectId;
        billIds.forEach(billId -> {
            StringBuilder url = new StringBuilder();
            String domainContextUrl = PdsUrlUtil.getDomainContextUrl();
            url.append(domainContextUrl);
            url.append("?formId=bos_list");
            url.append("&type=list");
            url.append("&billFormId=");
            url.append("src_memberclarify");
            url.append("&basetype=");
            url.append(baseType);
            url.append("&pkId=");
            // For example, with project 900 and keys "1" and "2", both keys map to a link ending
            // "&pkId=900&accountId=" followed by the account id.
            url.append(finalProjectId);
            String accountId = RequestContext.get().getAccountId();
            url.append("&accountId=");
            url.append(accountId);
            urlMaps.put(billId, url.toString());
        });
        return urlMaps;
    }

}
