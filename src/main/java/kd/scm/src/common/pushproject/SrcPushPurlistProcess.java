/*
 * Finishes the purchase-list component that SrcPushPurlistCreate stored in the context. For four
 * source types taken from the source bill, setPurlistDefaultValue sets each entry row's status to
 * "C". It also gives every row a primary key and links the row to the project and to itself.
 * setPurlistSupplier copies one supplier from the source bill onto every row when such a supplier
 * exists. The component is saved once, after both steps.
 */
package kd.scm.src.common.pushproject;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.srcbotp.SrcBotpUtils;

public class SrcPushPurlistProcess implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        if (!context.isSucced()) {
            return;
        }

        setPurlistDefaultValue(context);
        setPurlistSupplier(context);
        PdsCommonUtils.saveDynamicObjects(context.getCompObj());
    }

    public void setPurlistDefaultValue(ExtPluginContext context) {
        DynamicObjectCollection rows = context.getCompObj().getDynamicObjectCollection("entryentity");
        // The four source types that skip the row workflow: direct purchase, online sourcing,
        // price entry and internal sale.
        Set<Long> sourceTypeSet = SourceTypeEnums
                .getIds(SourceTypeEnums.DIRECT_PUR.getId(), SourceTypeEnums.NET_PUR.getId(),
                        SourceTypeEnums.INPUT_PRICE.getId(), SourceTypeEnums.INTERNAL_SALE.getId());
        // The decision uses the source bill's "sourcetype2", not the project's source type.
        long sourceTypeId = context.getBillObj().getLong("sourcetype2.id");
        boolean isSetEntryStatus = false;
        // 直接采购，网上寻源，补录价格，内部寻源时，采购清单分录状态直接设为C
        if (sourceTypeSet.contains(sourceTypeId)) {
            isSetEntryStatus = true;
        }
        for (DynamicObject row : rows) {
            // The key must be assigned before "purlist_id" copies it below; in the other order the
            // row would copy an unset key.
            PdsCommonUtils.setPrimaryKey(row);

            if (isSetEntryStatus) {
                row.set("entrystatus", "C");
            }
            row.set("project_id", context.getProjectObj().getPkValue());
            row.set("purlist_id", row.getPkValue());
        }
    }

    public void setPurlistSupplier(ExtPluginContext context) {
        Set<Long> sourceTypeSet = SourceTypeEnums
                .getIds(SourceTypeEnums.DIRECT_PUR.getId(), SourceTypeEnums.NET_PUR.getId(),
                        SourceTypeEnums.INPUT_PRICE.getId(), SourceTypeEnums.INTERNAL_SALE.getId());
        // The same four source types are passed so the helper picks the supplier row for them;
        // with no row, no supplier is set.
        DynamicObject supplierRow = SrcBotpUtils.getApplyOrDemandSupplierObj(context.getBillObj(), sourceTypeSet);
        if (null == supplierRow) {
            return;
        }
        DynamicObject supplier = supplierRow.getDynamicObject("supplier");
        DynamicObjectCollection rows = context.getCompObj().getDynamicObjectCollection("entryentity");
        // The one supplier found is applied to every entry row of the component.
        for (DynamicObject row : rows) {
            SrcBotpUtils.setPurlistSupplier(context.getCompObj().getDataEntityType().getName(), supplier, row);
        }
    }
}
