/*
 * Finds quote bills in the current negotiation round whose suppliers have no "initial" operation
 * log for the current bidding sub-round, so those suppliers can be urged. The search applies only
 * to bidding or electronic-auction projects that are in bidding status. The first matching quote
 * bill supplies the begin and end times when the plan item gives none. The urge operation then
 * runs on the matched quote bills themselves.
 */
package kd.scm.src.common.bizurge;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.enums.SrcVieStatusEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.vie.PdsVieHelper;

/**
 * Description: 催办：供应商报价
 */
public class SrcBizUrgeSupplierVie implements ISrcBizUrgeHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void queryUrgeMessage(ExtPluginContext context) {
        
        context.setEntityId("tnd_quotebill");
        long sourceTypeId = context.getProjectObj().getLong("sourcetype.id");

        // Projects of any other sourcing type fail verification.
        if (!SourceTypeEnums.getIds(new Long[] {SourceTypeEnums.VIE.getId(), SourceTypeEnums.ELECTRONIC_AUCTION.getId()})
                .contains(sourceTypeId)) {
            context.setVerifyOk(false);
            return;
        }
        // Only a project whose bidstatus equals the bidding value is checked further.
        if (!SrcVieStatusEnums.BIDDING.getValue().equals(context.getProjectObj().getString("bidstatus"))) {
            context.setVerifyOk(false);
            return;
        }

        // 当前轮次
        DynamicObject negProcObj = PdsVieHelper.getLastNegTurnsObj(context.getProjectId());
        String turns = PdsVieHelper.getLastNegTurns(negProcObj);
        String vieTurns = PdsVieHelper.getLastVieTurns(context.getProjectId(), turns);

        // 已报价供应商
        QFilter vieFilter = new QFilter("project", "=", context.getProjectId());
        vieFilter.and(new QFilter("turns", "=", turns));
        vieFilter.and(new QFilter("vieturns", "=", vieTurns));
        vieFilter.and(new QFilter("opkey", "=", "initial"));
        DynamicObject[] vieRows = BusinessDataServiceHelper.load("pds_bizoperatelog",
                "supplier", vieFilter.toArray());
        Set<Long> supplierSet = new HashSet<Long>();
        for (DynamicObject vieRow : vieRows) {
            // supplier is read as a multi-value field, so one log can add several supplier ids to
            // the set.
            supplierSet.addAll(MultiBasedataUtils.getBasedataIdSet(vieRow, "supplier"));
        }

        // 未报价供应商
        QFilter quoteFilter = new QFilter("project", "=", context.getProjectId());
        quoteFilter.and(new QFilter("turns", "=", turns));
        // Quote bills are limited to the current round only, not the sub-round, and exclude every
        // supplier collected above.
        quoteFilter.and(new QFilter("supplier", "not in", supplierSet));
        DynamicObject[] quoteRows = PdsCommonUtils.loadBillObjsByQFilter("tnd_quotebill", quoteFilter);

        context.setRows(quoteRows);
        // No unquoted bills means nothing to urge, so verification fails and process sends
        // nothing.
        if (null == context.getRows() || context.getRows().length == 0) {
            context.setVerifyOk(false);
            return;
        }
        // 构造返回结果
        SrcBizUrgeUtils.buildQueryResult(context, "supplier.id", "supplier.name");

    }

    @Override
    public void queryUrgePlanTime(ExtPluginContext context) {

        // Only the first quote bill is used: its createtime becomes begindate and its deadline
        // becomes enddate.
        if (null != context.getRows() && context.getRows().length > 0) {
            ((Map<String, Object>) context.getParamMap2().get("fieldid")).put(
                    "begindate", context.getRows()[0].get("createtime"));
            ((Map<String, Object>) context.getParamMap2().get("fieldid")).put(
                    "enddate", context.getRows()[0].get("deadline"));
        }
    }

    @Override
    public void sendUrgeMessage(ExtPluginContext context) {

        // The entity id is still tnd_quotebill, so the urge operation runs on the unquoted quote
        // bills.
        context.setOperationKey("urgemessage");
        SrcBizUrgeUtils.sendUrgeMessage(context);

    }
}
