/*
 * Notifies the scorers of an evaluation about their task. Recipients are all scorers in the
 * src_evaluateconfig whose parentid is the event's bill id. The link opens the src_myevaluatetask
 * list at the task whose project is that bill. Both methods read only the first business key, so
 * any further keys in the event get neither users nor a link.
 */
package kd.scm.src.common.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.util.PdsUrlUtil;

/**
 * @description: 发送评标任务给评标专家
 */
public class SrcEvaluateTaskMsgToScorer implements IEventServicePlugin {

    @Override
    public Map<String, List<Long>> calculateUserIds(KDBizEvent evt) {
        Map<String, List<Long>> userIdMaps = new HashMap<>(16);
        String billId = ((EntityEvent)evt).getBusinesskeys().get(0);
        // Only the scorer field is selected, which is enough to read the scorer collections of the
        // entry rows. The bill id is matched against parentid as a string.
        DynamicObject configObj = BusinessDataServiceHelper.loadSingle("src_evaluateconfig", "scorer",
                new QFilter[] {new QFilter("parentid", "=", String.valueOf(billId))});
        DynamicObjectCollection rows = configObj.getDynamicObjectCollection("entryentity");
        Set<Long> userIds = new HashSet<>(16);
        // A scorer named in several entry rows is added once, because the ids go into a set.
        rows.forEach(row -> {
            DynamicObjectCollection scorers = row.getDynamicObjectCollection("scorer");
            userIds.addAll(scorers.stream().map(scorer -> scorer.getLong("fbasedataid.id")).collect(
                    Collectors.toList()));
        });
        userIdMaps.put(billId, new ArrayList<>(userIds));
        return userIdMaps;
    }

    @Override
    public Map<String, String> buildBillUrl(KDBizEvent evt) {
        String billId = ((EntityEvent)evt).getBusinesskeys().get(0);
        // Loads only the id of the task whose project is the bill. That id becomes pkId in the
        // link.
        DynamicObject evaluateTaskObj = BusinessDataServiceHelper.loadSingle("src_myevaluatetask", "id",
                new QFilter[] {new QFilter("project", "=", Long.parseLong(billId))});
        long evaluateTaskId = evaluateTaskObj.getLong("id");

        Map<String, String> urlMaps = new HashMap<>(16);
        StringBuilder url = new StringBuilder();
        String domainContextUrl = PdsUrlUtil.getDomainContextUrl();
        url.append(domainContextUrl);
        url.append("?formId=bos_list");
        url.append("&type=list");
        url.append("&billFormId=");
        url.append("src_myevaluatetask");
        url.append("&pkId=");
        url.append(evaluateTaskId);
        // The account id from the current request context is appended, so the link carries it.
        String accountId = RequestContext.get().getAccountId();
        url.append("&accountId=");
        url.append(accountId);
        urlMaps.put(billId, url.toString());
        return urlMaps;
    }
}
