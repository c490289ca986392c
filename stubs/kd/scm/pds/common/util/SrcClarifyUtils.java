// Stand-in for the shared sourcing module's project-member (my-task) helpers. A member of a
// project is a src_memberclarify row: billid (the member component), project, type, bidder (the
// user), agent, srcentryid (the config row that made it), scorestatus.
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class SrcClarifyUtils {

    /**
     * Adds the scorers of the project's config rows as members of the member component compKey;
     * a scorer already listed for that config row is not added again.
     */
    public static void addScorerToReference(String configEntity, long projectId, String compKey) {
        DynamicObject compObj = ComponentUtils.getOrCreateCompData("src_project", projectId, compKey);
        if (PdsCommonUtils.object2Long(compObj.getPkValue()) == 0L) {
            PdsCommonUtils.saveDynamicObjects(compObj);
        }
        Set<String> existing = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("src_memberclarify", "bidder,srcentryid",
                new QFilter("project", "=", projectId).toArray())) {
            existing.add(row.getLong("srcentryid") + "_" + row.getLong("bidder"));
        }
        String type = "src_project_man".equals(compKey) ? "1" : "2";
        List<DynamicObject> members = new ArrayList<>();
        for (DynamicObject configRow : BusinessDataServiceHelper.load(configEntity, "scorer,agent",
                new QFilter("billid", "=", projectId).toArray())) {
            for (DynamicObject scorer : configRow.getDynamicObjectCollection("scorer")) {
                long userId = scorer.getLong("fbasedataid.id");
                if (!existing.add(configRow.getPkValue() + "_" + userId)) {
                    continue;
                }
                DynamicObject member = BusinessDataServiceHelper.newDynamicObject("src_memberclarify");
                member.set("billid", compObj.getPkValue());
                member.set("project", projectId);
                member.set("type", type);
                member.set("bidder", userId);
                member.set("agent", configRow.getLong("agent.id"));
                member.set("srcentryid", configRow.getPkValue());
                members.add(member);
            }
        }
        PdsCommonUtils.saveDynamicObjects(members);
    }

    /**
     * Sets the score status of the projects' members (only those of the given config rows, users
     * or agents when these are given): C when all their score details are scored, B when some
     * are, A when none are or they have none.
     */
    public static void setMyTaskScoreStatus(Set<Long> projectIds, Set<Long> configEntryIds, Set<Long> userIds,
                                            Set<Long> agentIds) {
        QFilter filter = new QFilter("project", "in", projectIds);
        if (configEntryIds != null) {
            filter.and("srcentryid", "in", configEntryIds);
        }
        if (userIds != null) {
            filter.and("bidder", "in", userIds);
        }
        if (agentIds != null) {
            filter.and("agent", "in", agentIds);
        }
        DynamicObject[] members = BusinessDataServiceHelper.load("src_memberclarify", "scorestatus", filter.toArray());
        for (DynamicObject member : members) {
            QFilter detailFilter = new QFilter("project", "=", member.getLong("project"));
            detailFilter.and("scorer", "=", member.getLong("bidder"));
            detailFilter.and("billid.bizstatus", "!=", "E");
            boolean hasScored = QueryServiceHelper.exists("src_scoreanalyse",
                    detailFilter.copy().and("scored", "=", "1").toArray());
            boolean hasUnScored = QueryServiceHelper.exists("src_scoreanalyse",
                    detailFilter.copy().and("scored", "=", "0").toArray());
            member.set("scorestatus", hasScored ? (hasUnScored ? "B" : "C") : "A");
        }
        PdsCommonUtils.saveDynamicObjects(members);
    }

    /** Sets the user's number, department, position, phone and email (bos_user) on the row. */
    public static void setUserInfo(DynamicObject row, long userId) {
        DynamicObject user = QueryServiceHelper.queryOne("bos_user",
                "number,entryentity.dpt dept,entryentity.position position,phone,email",
                new QFilter("id", "=", userId).toArray());
        if (user == null) {
            return;
        }
        for (String field : new String[] {"number", "dept", "position", "phone", "email"}) {
            row.set(field, user.get(field));
        }
    }

    /** The id of the project's member component of that key, saved first when the project has none. */
    public static long getOrCreateProjectManCompId(long projectId, String compKey) {
        DynamicObject compObj = ComponentUtils.getOrCreateCompData("src_project", projectId, compKey);
        if (PdsCommonUtils.object2Long(compObj.getPkValue()) == 0L) {
            PdsCommonUtils.saveDynamicObjects(compObj);
        }
        return PdsCommonUtils.object2Long(compObj.getPkValue());
    }
}
