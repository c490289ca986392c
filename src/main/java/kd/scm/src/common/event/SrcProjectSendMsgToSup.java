/*
 * Sends supplier-facing notices when a sourcing project event fires, supplying both the link to
 * the project and the list of platform users who receive it. The recipients come from three
 * component lookups that fill one shared map from supplier id to specified supplier-user ids. Each
 * supplier is then turned into enabled specified users plus the admin users of its business
 * partner. Finally, any user who lacks the project's org among the orgs allowed for tnd_project is
 * dropped.
 */
package kd.scm.src.common.event;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.MessageUtil;
import kd.scm.pds.common.util.PdsUrlUtil;
import kd.scm.pds.common.util.TemplateUtil;

/**
 * 发布寻源项目时,根据寻源信息给对应供应商发送消息
 */
public class SrcProjectSendMsgToSup implements IEventServicePlugin {

    /**
     * Shared logger for the info lines that trace how the receiver list grows in calcUserIds.
     */
    private static final Log log = LogFactory.getLog(SrcProjectSendMsgToSup.class);

    /**
     * 拼装url
     *
     * @param evt
     * @return
     */
    @Override
    public String buildUrl(KDBizEvent evt) {
        // Only the first business key is read; an empty key returns an empty string rather than a
        // link.
        StringBuilder url = new StringBuilder();
        String businesskey = ((EntityEvent) evt).getBusinesskeys().get(0);
        if (!StringUtils.isNotEmpty(businesskey)) {
            return url.toString();
        }
        String source = evt.getSource();
        // The key is the default project id, so a non-numeric key throws NumberFormatException
        // before the source is even parsed.
        long projectId = Long.parseLong(businesskey);
        JSONArray sourceArray = JSONArray.parseArray(source);
        if (Objects.nonNull(sourceArray)) {
            // For a pds_bizoperatelog event the project id carried in the source replaces the key;
            // if several entries hold a project, the last one wins.
            for (int i = 0; i < sourceArray.size(); i++) {
                JSONObject jsonObject = sourceArray.getJSONObject(i);
                // 若存在project key则是项目操作日志事件
                if (jsonObject.containsKey("project") &&
                        ((EntityEvent) evt).getEntityNumber().equals("pds_bizoperatelog")) {
                    JSONObject projectDyn = jsonObject.getJSONObject("project");
                    projectId = projectDyn.getLong("id");
                }
            }
        }
        // A zero id, for example from a log entry whose project id is 0, leaves the returned URL
        // empty.
        if (projectId != 0) {
            url.append(PdsUrlUtil.getUrl("tnd_project", projectId));
        }
        return url.toString();
    }


    /**
     * Builds the map of suppliers to specified users from the invite, item-supplier and
     * confirm-price data, expands it to user ids, then filters them by org permission. billId and
     * orgId both come from the event source.
     */
    @Override
    public List<Long> calcUserIds(KDBizEvent evt) {
        List<Long> userIds = new ArrayList<>(8);
        String billId = ((EntityEvent) evt).getBusinesskeys().get(0);
        Map<Long, Set<Long>> supplierMap = new HashMap<>(16);
        String source = evt.getSource();
        Long orgId = null;
        JSONArray sourceArray = JSONArray.parseArray(source);
        // Every entry overwrites orgId, so the org of the last entry is the one used by the
        // permission filter. The log-event branch also switches billId to the logged project
        // before the lookups run.
        for (int i = 0; i < sourceArray.size(); i++) {
            JSONObject jsonObject = sourceArray.getJSONObject(i);
            // 寻源项目
            if (jsonObject.containsKey("projectf7")) {
                orgId = jsonObject.getJSONObject("projectf7").getJSONObject("org").getLong("id");
            }
            // 若存在project key则是项目操作日志事件
            else if (jsonObject.containsKey("project") &&
                    ((EntityEvent) evt).getEntityNumber().equals("pds_bizoperatelog")) {
                JSONObject projectDyn = jsonObject.getJSONObject("project");
                billId = projectDyn.getLong("id").toString();
                orgId = jsonObject.getJSONObject("project").getJSONObject("org").getLong("id");
            }
            else {
                JSONObject orgDyn = jsonObject.getJSONObject("org");
                orgId = orgDyn.getLong("id");
            }
        }
        // Order matters. The invite and confirm-price lookups use put, so a later one replaces a
        // supplier's specified users. Item suppliers are only added when not already present, so
        // supplier 100 invited with users {1,2} and also listed as an item supplier keeps {1,2}.
        getInviteSupplier(billId, supplierMap);
        getItemSupplier(billId, supplierMap);
        getConfirmPriceSupplier(billId, supplierMap);
        // No supplier from any of the three lookups returns an empty list and skips the permission
        // calls.
        if (CollectionUtils.isEmpty(supplierMap)) {
            return userIds;
        }
        for (Map.Entry<Long, Set<Long>> mapEntry : supplierMap.entrySet()) {
            // Each supplier gets its own one-element partner set, so the admin lookup runs once
            // per supplier.
            Set<Long> bizpartnerIds = new HashSet<>(8);
            // 指定接收的供应商用户
            Set<Long> specialSupUserIds = new HashSet<>(8);
            bizpartnerIds.add(BizPartnerUtil.getBizPartnerBySupplier(mapEntry.getKey()));
            specialSupUserIds.addAll(mapEntry.getValue());
            if (!specialSupUserIds.isEmpty()) {
                // Specified ids are pur_supuser row ids. Only enabled rows are kept, and each one
                // is mapped to the platform user it points to.
                DynamicObjectCollection specialUserDyns = QueryServiceHelper.query("pur_supuser",
                        "id,user", new QFilter[]{new QFilter("id", "in", specialSupUserIds).and(new QFilter("enable", "=", "1"))});
                for (DynamicObject specialUserDyn : specialUserDyns) {
                    long user = specialUserDyn.getLong("user");
                    userIds.add(user);
                }
            }
            // Both log lines print the list built across all suppliers so far, not only this
            // supplier's users.
            log.info("supplier user ids: " + userIds);
            userIds.addAll(MessageUtil.getEnableAdminSupUserIdsByBizPartner(bizpartnerIds, specialSupUserIds));
            log.info("administrator user id: " + userIds);
        }
        // 去掉没有寻源项目组织权限的用户
        Iterator<Long> iterator = userIds.iterator();
        while (iterator.hasNext()) {
            Long userId = iterator.next();
            HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, null,
                    "tnd_project", "47150e89000000ac");
            List<Long> permOrgs = hasPermOrgResult.getHasPermOrgs();
            if (!permOrgs.contains(orgId)) {
                iterator.remove();
            }
        }
        log.info("receive user id: " + userIds);
        return userIds;
    }

    /**
     * Reads the invite component of the project. For each supplier row it stores the ids of the
     * users chosen on that row.
     */
    private void getInviteSupplier(String billId, Map<Long, Set<Long>> supplierMap) {
        DynamicObject inviteSupplier = TemplateUtil.getComponentData(billId,
                "src_project", "src_supplier_invite");
        if (Objects.isNull(inviteSupplier)) {
            return;
        }
        // The agent setting is read once and applies to every row.
        boolean isSendMsgAgentSupUser = MessageUtil.isSendMsgAgentSupUser();
        DynamicObjectCollection rows = inviteSupplier.getDynamicObjectCollection("entrysupplier");
        for (DynamicObject row : rows) {
            // 不给代理商发消息时跳过代理商
            if (!isSendMsgAgentSupUser && row.getBoolean("ispuragent")) {
                continue;
            }
            // Rows with no supplier selected are skipped.
            long supplierId = row.getLong("supplier.id");
            if (supplierId == 0) {
                continue;
            }
            DynamicObjectCollection users = row.getDynamicObjectCollection("supplieruser");
            // put replaces any set already stored for the same supplier, so a later row for that
            // supplier wins.
            supplierMap.put(supplierId, users.stream().map(user -> user.getLong("fbasedataid.id"))
                    .collect(Collectors.toSet()));
        }
    }

    /**
     * Reads the item-supplier component, where each entry row lists one or more suppliers.
     */
    private void getItemSupplier(String billId, Map<Long, Set<Long>> supplierMap) {
        DynamicObject itemSupplier = TemplateUtil.getComponentData(billId,
                "src_project", "src_itemsupplier");
        if (Objects.isNull(itemSupplier)) {
            return;
        }
        DynamicObjectCollection itemSupCols = itemSupplier.getDynamicObjectCollection("entryentity");
        for (DynamicObject itemSupCol : itemSupCols) {
            DynamicObjectCollection supCols = itemSupCol.getDynamicObjectCollection("supplier");
            // Item suppliers carry no specified users, so each one not already present is mapped
            // to an empty set and only the admin lookup applies to it.
            supCols.forEach(supCol -> supplierMap.putIfAbsent(supCol.getLong("fbasedataid.id"),
                    Collections.emptySet()));
        }
    }

    /**
     * Loads the project itself and adds the single supplier set on it, together with its chosen
     * users.
     */
    private void getConfirmPriceSupplier(String billId, Map<Long, Set<Long>> supplierMap) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.parseLong(billId),
                "src_project");
        // A zero primary key means no supplier is set, so the map is left as it is.
        long supplierId = SrmCommonUtil.getPkValue(obj.getDynamicObject("supplier"));
        if (supplierId == 0) {
            return;
        }
        DynamicObjectCollection users = obj.getDynamicObjectCollection("supplieruser");
        supplierMap.put(supplierId, users.stream().map(user -> user.getLong("fbasedataid.id"))
                .collect(Collectors.toSet()));
    }
}
