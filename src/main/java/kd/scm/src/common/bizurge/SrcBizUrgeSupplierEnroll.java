/*
 * Finds suppliers invited by a source notice that have not yet enrolled, so they can be urged. The
 * search runs only for unopened bid-type projects whose tendertype is "2". The message is then
 * sent through an urge operation on the project, loaded as a src_publishnotice record.
 */
package kd.scm.src.common.bizurge;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.enums.BidOpenStatusEnums;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;

/**
 * Description: 催办：供应商邀请
 */
public class SrcBizUrgeSupplierEnroll implements ISrcBizUrgeHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void queryUrgeMessage(ExtPluginContext context) {

        context.setEntityId("src_publishnotice");
        // Any failed precondition clears the verify flag, which stops process from querying times
        // or sending.
        if (!BidOpenStatusEnums.NOOPEN.getValue().equals(context.getProjectObj().getString("openstatus"))) {
            context.setVerifyOk(false);
            return;
        }

        Set<Long> sourceTypeSet = SourceTypeEnums.getIds(new Long[] {SourceTypeEnums.BID.getId(),
            SourceTypeEnums.BID2.getId(), SourceTypeEnums.BID3.getId(), SourceTypeEnums.BID4.getId()});

        if (!sourceTypeSet.contains(context.getProjectObj().getLong("sourcetype.id"))) {
            context.setVerifyOk(false);
            return;
        }

        // The project must have tendertype "2"; any other value, including null, fails the check.
        if (!"2".equals(context.getProjectObj().getString("tendertype"))) {
            context.setVerifyOk(false);
            return;
        }

        // 最近一次资格审查通知邀请的供应商
        DynamicObjectCollection supRows = SrcBizUrgeUtils.getNoticeSuppliers(context.getProjectId());
        // A project with no notice suppliers is treated as failing verification rather than as
        // having an empty result.
        if (null == supRows || supRows.size() == 0) {
            context.setVerifyOk(false);
            return;
        }
        List<DynamicObject> supList = new ArrayList<DynamicObject>(supRows.size());

        // 已报名供应商
        Set<Long> supplierSet = SrcBizUrgeUtils.getEnrollSupplierIds(context.getProjectId());
        // When nobody has enrolled, every notice supplier row is urged as it stands, duplicates
        // included.
        if (null == supplierSet || supplierSet.size() == 0) {
            supList = supRows;
        } else {
            for (DynamicObject supRow : supRows) {
                // add returns true only for a supplier not already in the set. This excludes
                // enrolled suppliers and keeps a repeated supplier once: with enrolled {5} and
                // notice suppliers 5, 8, 8, only the first row for 8 is kept.
                if (supplierSet.add(supRow.getLong("supplier.id"))) {
                    supList.add(supRow);
                }
            }
        }

        // 构造返回结果
        if (null == supList || supList.size() == 0) {
            // When every invited supplier has enrolled, it returns without setting rows or
            // clearing the verify flag.
            return;
        }
        // buildQueryResult then joins these suppliers' names into the message and stores the row
        // count.
        context.setRows(supList.toArray(new DynamicObject[supList.size()]));
        SrcBizUrgeUtils.buildQueryResult(context, "supplier.id", "supplier.name");
    }

    /**
     * Empty, so the begin and end times come only from the plan item that querySourcePlanTime
     * reads.
     */
    @Override
    public void queryUrgePlanTime(ExtPluginContext context) {

    }

    @Override
    public void sendUrgeMessage(ExtPluginContext context) {

        context.setOperationKey("urgemessage");
        // The supplier rows are replaced by the single project record just before the operation
        // runs. The message and count were already built from the supplier rows.
        context.setRows(new DynamicObject[] {BusinessDataServiceHelper.loadSingle(context.getProjectId(),
            "src_publishnotice")});
        SrcBizUrgeUtils.sendUrgeMessage(context);
    }
}
