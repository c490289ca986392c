/*
 * Builds one link to the src_memberclarify list page and assigns that same link to every bill id
 * in the event.
 */
package kd.scm.src.common.event;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.util.PdsUrlUtil;

/**
 * @description: 加密消息通知
 */
public class SrcEncryptSendMsg implements IEventServicePlugin {

    @Override
    public Map<String, String> buildBillUrl(KDBizEvent evt) {
        List<String> billIds = ((EntityEvent)evt).getBusinesskeys();
        Map<String, String> urlMaps = new HashMap<>(16);
        StringBuilder url = new StringBuilder();
        String domainContextUrl = PdsUrlUtil.getDomainContextUrl();
        url.append(domainContextUrl);
        url.append("?formId=bos_list");
        url.append("&type=list");
        url.append("&billFormId=");
        url.append("src_memberclarify");

        // Only the first bill is loaded to find the project, so every bill id gets a link built
        // from that bill's project. An empty key list throws.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.parseLong(billIds.get(0)),
                ((EntityEvent)evt).getEntityNumber());
        long projectId = obj.getLong("project.id");
        // A project id of 0 means no linked project, so the pkId parameter is left out of the
        // link.
        if (projectId > 0) {
            url.append("&pkId=");
            url.append(projectId);
        }

        // The account id is taken from the current request context.
        String accountId = RequestContext.get().getAccountId();
        url.append("&accountId=");
        url.append(accountId);
        billIds.forEach(billId -> urlMaps.put(billId, url.toString()));
        return urlMaps;
    }
}
