/*
 * Sends the waiting-for-scoring notice to every scorer of a config. The operation picks which
 * config entity is loaded: the two aptitude configs or the bid opening config. For the bid opening
 * config, business scorers are included only when business scoring is enabled. Recipients are
 * grouped per config key, and links per business key go to the src_memberclarify list with the
 * operation's basetype.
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
 * 等待评分发送消息事件
 *
 */
public class SrcScoreTaskSendMsg implements IEventServicePlugin {


    /**
     * 根据不同的投标信息计算等待评分各类型的评分人id
     *
     * @param evt
     * @return
     */
    @Override
    public Map<String, List<Long>> calculateUserIds(KDBizEvent evt) {
        // Chooses the entity from the operation, loads the configs by the numeric business keys,
        // and collects the scorer ids from active rows of each config.
        String entityName;
        String operation = ((EntityEvent) evt).getOperation();
        // The aptitude operations read src_aptitudeconfig or src_aptitudeconfig2; every other
        // operation falls back to src_bidopen_config.
        switch (operation) {
            case "aptitudeauditsendmsg":
                entityName = "src_aptitudeconfig";
                break;
            case "aptitudeaudit2sendmsg":
                entityName = "src_aptitudeconfig2";
                break;
            default:
                entityName = "src_bidopen_config";
        }
        Map<String, List<Long>> userIdMaps = new HashMap<>(16);
        List<String> billIds = ((EntityEvent) evt).getBusinesskeys();
        DynamicObject[] configObjs = BusinessDataServiceHelper.load(billIds.stream().map(Long::parseLong).toArray(),
                BusinessDataServiceHelper.newDynamicObject(entityName).getDynamicObjectType());
        for (DynamicObject configObj : configObjs) {
            DynamicObjectCollection rows = configObj.getDynamicObjectCollection("entryentity");
            Set<Long> userIds = new HashSet<>(16);

            // Only the bid opening config has a business-scoring switch. The aptitude configs take
            // every active row regardless of base type.
            if (entityName.equals("src_bidopen_config")) {
                boolean isBizScore = configObj.getBoolean("isbizscore");
                // With isbizscore true, every row not in status A passes. With it false, base type
                // 2 rows are also removed. For example, rows (B,1), (B,2), (A,3) yield scorers of
                // (B,1) and (B,2) in the first case, and only (B,1) in the second.
                rows.stream().filter(row -> (isBizScore ? !Objects.equals(row.getString("entrystatus"), "A") : !Objects.equals(row.getString("entrystatus"), "A") && !Objects.equals(row.getString("indextype.basetype"), "2")))
                        .forEach(row -> {
                            DynamicObjectCollection scorers = row.getDynamicObjectCollection("scorer");
                            userIds.addAll(scorers.stream().map(scorer -> scorer.getLong("fbasedataid.id"))
                                    .collect(Collectors.toList()));
                        });
            } else {
                // For aptitude configs the only filter is status not equal to A.
                rows.stream().filter(row -> !Objects.equals(row.getString("entrystatus"), "A"))
                        .forEach(row -> {
                            DynamicObjectCollection scorers = row.getDynamicObjectCollection("scorer");
                            userIds.addAll(scorers.stream().map(scorer -> scorer.getLong("fbasedataid.id"))
                                    .collect(Collectors.toList()));
                        });
            }
            // The set removes duplicate scorers, and every loaded config gets an entry, even when
            // it is empty.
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
        // Uses the same operation-to-basetype choice as above. basetype 4 or 7 goes with the
        // aptitude operations, and the value is empty otherwise.
        String baseType;
        String operation = ((EntityEvent) evt).getOperation();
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
        // Each business key, parsed as a long, becomes the pkId of its own link, and the current
        // account id is appended to every link.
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
            url.append(Long.parseLong(billId));
            String accountId = RequestContext.get().getAccountId();
            url.append("&accountId=");
            url.append(accountId);
            urlMaps.put(billId, url.toString());
        });
        return urlMaps;
    }

}
