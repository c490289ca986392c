/*
 * Computes the link and recipients for messages sent to suppliers about a negotiation bill. Both
 * methods read the bill named by the first business key and work through its project. buildUrl
 * returns a link to the project form, or an empty string when the bill or its project is missing.
 * calcUserIds gathers the suppliers from purchase-list entries whose parent id is the bill and
 * maps them to business partners. It then loads the project's bid-open supplier records for those
 * suppliers. Each kept record contributes admin user ids for the partners and the platform users
 * behind the record's named supplier users.
 */
package kd.scm.src.common.event;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.pds.common.util.MessageUtil;
import kd.scm.pds.common.util.PdsUrlUtil;

/**
 * 询价披露(src_negotiatebill)-发供应商 发消息类,用来按规则计算接受人的userid
 */
public class SrcNegoSendMsgToSupplier implements IEventServicePlugin {
    private static final Log log = LogFactory.getLog(SrcNegoSendMsgToSupplier.class);

    public String buildUrl(KDBizEvent evt) {
        StringBuilder url = new StringBuilder();
        EntityEvent entityEvent = (EntityEvent) evt;
        // 构建url链接
        String businesskey = entityEvent.getBusinesskeys().get(0);
        Long pkid = Long.valueOf(businesskey);
        DynamicObject srcNegotiateDyn = QueryServiceHelper.queryOne("src_negotiatebill", "id,project",
            new QFilter[] {new QFilter("id", "=", pkid) });
        if (srcNegotiateDyn != null) {
            long projectId = srcNegotiateDyn.getLong("project");
            // A project id of 0 means no project is set, so nothing is appended and the returned
            // string is empty.
            if (projectId != 0L) {
                url.append(PdsUrlUtil.getUrl("tnd_project", Long.valueOf(projectId)));
            }
        }
        return url.toString();
    }

    public List<Long> calcUserIds(KDBizEvent evt) {
        // 按规则计算接受人的userid
        List<Long> userIds = new ArrayList<>(8);
        Set<Long> supplierIds = new HashSet<>(8);
        Set<Long> bizpartnerIds = new HashSet<>(8);
        // 获取询价披露ID
        String billId = ((EntityEvent) evt).getBusinesskeys().get(0);
        DynamicObject srcNegotiateDyn = QueryServiceHelper.queryOne("src_negotiatebill", "id,project",
            new QFilter[] {new QFilter("id", "=", Long.parseLong(billId)) });
        if (srcNegotiateDyn != null) {
            long projectId = srcNegotiateDyn.getLong("project");
            if (projectId != 0L) {
                // Purchase-list entries are matched by a parent id equal to the bill id, which is
                // passed as the key string.
                DynamicObjectCollection purListStandDyns = QueryServiceHelper.query("src_purlist_stand",
                    "id,entryentity.entryparentid,entryentity.supplier",
                    new QFilter[] {new QFilter("entryentity.entryparentid", "=", billId) });
                if (!purListStandDyns.isEmpty()) {
                    for (DynamicObject purListStandDyn : purListStandDyns) {
                        long supplier = purListStandDyn.getLong("entryentity.supplier");
                        supplierIds.add(supplier);
                        // 根据供应商获取商务伙伴
                        Long bizPartnerId = BizPartnerUtil.getBizPartnerBySupplier(supplier);
                        // The partner set is shared across all suppliers, so it ends up holding
                        // the partners of every supplier on the list.
                        bizpartnerIds.add(bizPartnerId);
                    }
                }
                boolean isSendMsgAgentSupUser = MessageUtil.isSendMsgAgentSupUser();
                // Bid-open records are restricted to this project and to the suppliers found on
                // the purchase list.
                DynamicObject[] srcBidOpenSupDyns = BusinessDataServiceHelper.load("src_bidopensupplier",
                    "id,billid,ispuragent,supplier,supplieruser",
                    new QFilter[] {new QFilter("billid.id", "=", Long.valueOf(projectId))
                        .and("supplier", "in", supplierIds) });
                for (DynamicObject srcBidOpenSupDyn : srcBidOpenSupDyns) {
                    // 配置参数未开启不发，如果是采购代理商，跳过处理
                    if (!isSendMsgAgentSupUser && srcBidOpenSupDyn.getBoolean("ispuragent")) {
                        continue;
                    }
                    // The named user set is created fresh for each record, so each admin lookup
                    // below sees only this record's users.
                    Set<Long> specialSupUserIds = new HashSet<>(8);
                    DynamicObjectCollection supUserDyns = srcBidOpenSupDyn.getDynamicObjectCollection("supplieruser");
                    if (supUserDyns != null && !supUserDyns.isEmpty()) {
                        for (DynamicObject supUserDyn : supUserDyns) {
                            // Supplier users form a multi-select field, and each row holds the
                            // referenced supplier user under fbasedataid.
                            specialSupUserIds.add(supUserDyn.getDynamicObject("fbasedataid").getLong("id"));
                        }
                    }
                    // 查询商务伙伴下启用的管理员用户
                    userIds.addAll(MessageUtil.getEnableAdminSupUserIdsByBizPartner(bizpartnerIds, specialSupUserIds));
                    // The admin lookup receives every collected partner on each pass; userIds is a
                    // list, so ids returned on several passes are kept each time.
                    log.info("administrator user id: " + userIds);
                    if (!specialSupUserIds.isEmpty()) {
                        // 根据供应商用户查询系统用户
                        DynamicObjectCollection specialUserDyns = QueryServiceHelper.query("pur_supuser", "id,user",
                            new QFilter[] {new QFilter("id", "in", specialSupUserIds) });
                        for (DynamicObject specialUserDyn : specialUserDyns) {
                            // Each supplier-user record points to a platform user through its user
                            // field, and that user id is what gets added.
                            userIds.add(specialUserDyn.getLong("user"));
                        }
                    }
                }
            }
        }
        // The list is empty when the bill, its project or any matching bid-open record is missing.
        log.info("receive user id: " + userIds);
        return userIds;
    }
}
