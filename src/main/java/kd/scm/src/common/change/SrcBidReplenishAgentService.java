/*
 * Copies agent settings from supplier records onto a project's open supplier bills. handle calls
 * updateAgentStatus once per bill entity, naming that entity's agent field and status field. The
 * first overload pulls the supplier map for that agent field from the event params, and the second
 * queries the matching bills and saves the copied values. The tender and quote bills both read the
 * ispuragent map.
 */
package kd.scm.src.common.change;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 *根据[供应商]字段关联的供应商档案中的代理字段更新[投标单]、[报价单]、[支付申请]、[资格预审]单据。<br>
 *
 */
public class SrcBidReplenishAgentService implements IDataHandleService {

    private static final long serialVersionUID = 1L;

    @Override
    public HandleResult handle(HandleEvent handleEvent) {
        HandleResult result = new HandleResult();
        long projectId = SrmCommonUtil.getPkValue(handleEvent.getObj().getDynamicObject("project"));
        updateAgentStatus(handleEvent, projectId, "tnd_tenderbill", "ispuragent", "billstatus");
        updateAgentStatus(handleEvent, projectId, "tnd_quotebill", "ispuragent", "billstatus");
        updateAgentStatus(handleEvent, projectId, "tnd_payment", "isfeeagent", "entrystatus");
        updateAgentStatus(handleEvent, projectId, "tnd_aptitude", "ispuraptitude", "cfmstatus_sup");
        return result;
    }

    /**
     * 更新采购代理状态
     *
     * @param handleEvent 事件
     * @param projectId 项目id
     * @param entityName 实体名称
     * @param agentType 采购代理类型
     * @param billStatus 单据状态
     */
    public void updateAgentStatus(HandleEvent handleEvent, long projectId, String entityName, String agentType, String billStatus) {
        // The params entry keyed by the agent field holds supplier id to supplier record; when it
        // is absent or empty, that entity is left untouched.
        Map<Long, DynamicObject> agentMap = (null == handleEvent.getParams().get(agentType) ? null
                : (Map<Long, DynamicObject>) handleEvent.getParams().get(agentType));
        if (null != agentMap && agentMap.size() > 0) {
            updateAgentStatus(agentMap, projectId, entityName, agentType, billStatus);
        }
    }

    /**
     * 更新采购代理状态
     *
     * @param agentMap 供应商档案
     * @param projectId 项目id
     * @param entityName 实体名称
     * @param agentType 采购代理类型
     * @param billStatus 单据状态
     */
    public void updateAgentStatus(Map<Long, DynamicObject> agentMap, long projectId, String entityName, String agentType,
            String billStatus) {
        QFilter qfilters = new QFilter("project", "=", projectId);
        qfilters.and("supplier", "in", agentMap.keySet());
        // Only bills whose status field equals "A" are changed, and only those of this project
        // whose supplier is in the map.
        qfilters.and(billStatus, "=", "A");
        DynamicObject[] billObjs = BusinessDataServiceHelper.load(entityName,
                "supplier," + agentType + ',' + "supplieruser", qfilters.toArray());
        if (null == billObjs || billObjs.length == 0) {
            return;
        }
        for (DynamicObject billObj : billObjs) {
            // The query filtered on the map's keys, so each bill's supplier is looked up there;
            // the agent value is copied and supplieruser is set from the supplier's user set.
            DynamicObject supObj = agentMap.get(billObj.getLong("supplier.id"));
            billObj.set(agentType, supObj.get(agentType));
            Set<Long> userSet = MultiBasedataUtils.getBasedataIdSet(supObj, "supplieruser");
            MultiBasedataUtils.setMultiBasedataForBillObj(billObj, userSet, "supplieruser");
        }
        PdsCommonUtils.saveDynamicObjects(billObjs);
        return;
    }
}
