/*
 * Notifies business scorers when scoring is ready. For each opening config with business scoring
 * enabled, it gathers the scorers of active rows whose index base type is 2. The URL side maps
 * each business key to a link to the src_memberclarify list. Both methods read the same business
 * keys from the event.
 */
package kd.scm.src.common.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.util.PdsUrlUtil;

/**
 * 发送评分消息事件给商务评分人
 *
 */
public class SrcScoreTaskMsgToBizScorer implements IEventServicePlugin {


    /**
     * 根据不同的投标信息计算商务评分事件用户id
     *
     * @param evt
     * @return
     */
    @Override
    public Map<String, List<Long>> calculateUserIds(KDBizEvent evt) {
        // Result maps each config's primary key, as a string, to its deduplicated scorer user ids.
        Map<String, List<Long>> userIdMaps = new HashMap<>(16);
        List<String> billIds = ((EntityEvent) evt).getBusinesskeys();

        // Every business key is parsed as a long, and the configs are loaded by those ids as
        // src_bidopen_config records.
        DynamicObject[] configObjs = BusinessDataServiceHelper.load(billIds.stream().map(Long::parseLong).toArray(),
                BusinessDataServiceHelper.newDynamicObject("src_bidopen_config").getDynamicObjectType());
        for (DynamicObject configObj : configObjs) {
            // A config without business scoring is skipped, and the other configs are still
            // collected.
            if (!configObj.getBoolean("isbizscore")) {
                continue;
            }
            DynamicObjectCollection rows = configObj.getDynamicObjectCollection("entryentity");
            Set<Long> userIds = new HashSet<>(16);
            // Rows with status A are excluded, and only base type 2 rows count. Scorers found on
            // several rows appear once, because the set is copied into the list.
            rows.stream().filter(row -> !Objects.equals(row.getString("entrystatus"), "A"))
                    .filter(row -> Objects.equals(row.getString("indextype.basetype"), "2"))
                    .forEach(row -> {
                        DynamicObjectCollection scorers = row.getDynamicObjectCollection("scorer");
                        userIds.addAll(scorers.stream().map(scorer -> scorer.getLong("fbasedataid.id"))
                                .collect(Collectors.toList()));
                    });

            // An enabled config with no matching row still gets an entry, with an empty list. A
            // config that was skipped above gets no entry at all.
            userIdMaps.put(configObj.getPkValue().toString(), new ArrayList<>(userIds));
        }
        return userIdMaps;
    }

    /**
     * 根据不同的投标信息构建评分单url
     *
     * @param evt
     * @return
     */
    @Override
    public Map<String, String> buildBillUrl(KDBizEvent evt) {
        // Chooses the basetype query value from the operation and builds one list URL per business
        // key.
        String baseType;
        String operation = ((EntityEvent) evt).getOperation();
        // Only the two aptitude audit operations set a basetype; any other operation leaves the
        // parameter empty.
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
        Map<String, String> urlMaps = new HashMap<>(16);
        // For example, operation aptitudeauditsendmsg and key "123" give domain +
        // "?formId=bos_list&type=list&billFormId=src_memberclarify&basetype=4&pkId=123&accountId="
        // + the current account.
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
            // Parsing round-trips the key as a number, so a non-numeric key throws instead of
            // producing a link.
            url.append(Long.parseLong(billId));
            String accountId = RequestContext.get().getAccountId();
            url.append("&accountId=");
            url.append(accountId);
            urlMaps.put(billId, url.toString());
        });
        return urlMaps;
    }


}
