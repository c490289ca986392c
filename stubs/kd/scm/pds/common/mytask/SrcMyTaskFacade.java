// Stand-in for the shared sourcing module's my-task facade.
package kd.scm.pds.common.mytask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enums.ProjectScoreTypeEnums;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

public class SrcMyTaskFacade {

    /**
     * Whether scorers get my-tasks. Online scoring always does; offline scoring (score type 2: the
     * aptitude bill's aptitudetype, else the project's bid-open config scoretype) only when the
     * flow parameter isCreateMyTaskOfflineScore is on.
     */
    public static boolean isCreateMyTaskOfflineScore(DynamicObject billObj, DynamicObject aptitudeObj) {
        long projectId = PdsCommonUtils.object2Long(billObj.getPkValue());
        String scoreType;
        if (aptitudeObj != null) {
            scoreType = aptitudeObj.getString("aptitudetype");
        } else {
            DynamicObject configObj = QueryServiceHelper.queryOne("src_bidopen_config", "scoretype",
                    new QFilter("id", "=", projectId).toArray());
            scoreType = configObj == null ? "" : configObj.getString("scoretype");
        }
        if (!ProjectScoreTypeEnums.OFFLINE.getValue().equals(scoreType)) {
            return true;
        }
        return ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById("pds_flowconfig",
                billObj.getLong("srctype.id"), "isCreateMyTaskOfflineScore", false, projectId));
    }

    /**
     * Terminates the my-tasks of the projects (and packages): runs the hooks registered under
     * ISrcMyTaskTerminateHandler, in order, on one context.
     */
    public static void terminateMyTask(Set<Long> projectIds, Set<Long> packageIds) {
        SrcMyTaskContext context = new SrcMyTaskContext();
        context.setProjectIds(projectIds);
        context.setPackageIds(packageIds);
        List<ISrcMyTaskTerminateHandler> handlers = ExtPluginFactory.getInstance()
                .getExtPluginInstances(ISrcMyTaskTerminateHandler.class.getSimpleName(), null);
        for (ISrcMyTaskTerminateHandler handler : handlers) {
            handler.process(context);
        }
    }

    /**
     * Gives each member row (src_memberclarify) of the project the users of its role (bizroleuser):
     * the bidders of the project's stored members and of the given rows that hold that role.
     */
    public static void setBizRoleUsers(long projectId, DynamicObjectCollection rows) {
        Map<Long, Set<Long>> roleUsers = new HashMap<>();
        List<DynamicObject> members = new ArrayList<>(rows);
        members.addAll(QueryServiceHelper.query("src_memberclarify", "bizrole.id,bidder.id",
                new QFilter("project", "=", projectId).toArray()));
        for (DynamicObject member : members) {
            roleUsers.computeIfAbsent(member.getLong("bizrole.id"), key -> new LinkedHashSet<>())
                    .add(member.getLong("bidder.id"));
        }
        for (DynamicObject row : rows) {
            DynamicObjectCollection users = row.getDynamicObjectCollection("bizroleuser");
            users.clear();
            if (row.getLong("bizrole.id") != 0L) {
                for (Long userId : roleUsers.get(row.getLong("bizrole.id"))) {
                    users.addNew().set("fbasedataid", userId);
                }
            }
        }
    }
}
