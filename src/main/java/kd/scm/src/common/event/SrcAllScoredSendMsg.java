/*
 * Sends an all-scored notice for sourcing projects. For each project id in the event, it links to
 * the form of the project's current node and notifies selected project members. Recipients are
 * src_memberclarify rows whose role number is in the list chosen by the event's operation, plus
 * the project creator.
 */
package kd.scm.src.common.event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.util.PdsUrlUtil;

/**
 * @description: 全部评分完成通知
 */
public class SrcAllScoredSendMsg implements IEventServicePlugin {

    @Override
    public Map<String, String> buildBillUrl(KDBizEvent kdBizEvent) {
        Map<String, String> urlMaps = new HashMap<>(16);
        List<String> billIds = ((EntityEvent) kdBizEvent).getBusinesskeys();
        for (String billId : billIds) {
            DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(Long.parseLong(billId), "src_project");
            // The form comes from the bizobject number of the project's current node, so the link
            // target follows the project's node.
            String url = PdsUrlUtil.getUrl(projectObj.getString("currentnode.bizobject.number"), billId);
            urlMaps.put(billId, url);
        }
        return urlMaps;
    }

    @Override
    public Map<String, List<Long>> calculateUserIds(KDBizEvent kdBizEvent) {
        Map<String, List<Long>> userIdMaps = new HashMap<>(16);
        List<String> billIds = ((EntityEvent) kdBizEvent).getBusinesskeys();
        String operation = ((EntityEvent) kdBizEvent).getOperation();
        for (String billId : billIds) {
            // One query per bill id. Each id must be a numeric string, or parseLong throws
            // NumberFormatException.
            QFilter filter = new QFilter("project", "=", Long.parseLong(billId));
            String selectFields = "project.id,project.creator.id,bizrole.id,bizrole.number,bidder";
            DynamicObjectCollection rows = QueryServiceHelper.query("src_memberclarify", selectFields,
                    filter.toArray());
            Set<Long> userIds = new HashSet<>(16);
            // The set drops members listed under several roles. sendRoleList rebuilds its list for
            // every row it tests.
            userIds.addAll(rows.stream().filter(
                    row -> sendRoleList(operation).contains(row.getString("bizrole.number"))).map(
                    row -> row.getLong("bidder")).collect(Collectors.toList()));

            // The creator is read from the member rows, so a project with no member rows gets an
            // empty recipient list, creator included.
            if (rows.size() > 0) {
                userIds.add(rows.get(0).getLong("project.creator.id"));
            }
            userIdMaps.put(billId, new ArrayList<>(userIds));
        }
        return userIdMaps;
    }

    /**
     * 不同的操作对应不同的发送角色
     */
    private List<String> sendRoleList(String operation) {
        List<String> roleList = new ArrayList<>(16);
        switch (operation) {
            case "tecallscored":
                roleList = Arrays.asList("SYS001", "SYS017", "SYS012");
                break;
            case "bizallscored":
                roleList = Arrays.asList("SYS001", "SYS017", "SYS013");
                break;
            case "aptallscored":
                roleList = Arrays.asList("SYS001", "SYS019");
                break;
            case "apt2allscored":
                roleList = Arrays.asList("SYS001", "SYS020");
                break;
            default:
                break;
        }
        return roleList;
    }
}
