// Stand-in for the shared sourcing module's message helpers: recipients through the data service.
package kd.scm.pds.common.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MessageUtil {

    /**
     * Whether agent suppliers' users get messages too: the system parameter
     * issendmsgagentsupuser (pds_sysparam, value "1"); off when it is not set.
     */
    public static boolean isSendMsgAgentSupUser() {
        DynamicObject param = QueryServiceHelper.queryOne("pds_sysparam", "value",
                new QFilter("number", "=", "issendmsgagentsupuser").toArray());
        return param != null && "1".equals(param.getString("value"));
    }

    /**
     * The system users of the enabled administrator supplier users (pur_supuser) of the business
     * partners. A partner whose own users were named in specialSupUserIds is left to them.
     */
    public static Set<Long> getEnableAdminSupUserIdsByBizPartner(Set<Long> bizPartnerIds, Set<Long> specialSupUserIds) {
        Set<Long> partners = new HashSet<>(bizPartnerIds);
        if (specialSupUserIds != null && !specialSupUserIds.isEmpty()) {
            for (DynamicObject named : QueryServiceHelper.query("pur_supuser", "bizpartner",
                    new QFilter("id", "in", specialSupUserIds).toArray())) {
                partners.remove(named.getLong("bizpartner"));
            }
        }
        Set<Long> userIds = new HashSet<>();
        if (partners.isEmpty()) {
            return userIds;
        }
        QFilter filter = new QFilter("bizpartner", "in", partners);
        filter.and("isadmin", "=", Boolean.TRUE);
        filter.and("enable", "=", "1");
        for (DynamicObject admin : QueryServiceHelper.query("pur_supuser", "user", filter.toArray())) {
            userIds.add(admin.getLong("user"));
        }
        return userIds;
    }
}
