/*
 * Gathers, for opening a negotiation, the entry rows of each component on the negotiation bill and
 * the audited quote bills of the same project and round. The entry step must run first, because
 * the quote step only searches the components it put into the context's component map; reversed,
 * no quote entries would be found. Everything is added to the context's own collections, and
 * nothing is cleared here, so a second run adds to what the first left.
 */
package kd.scm.src.common.negopen.prepare;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.negopen.ISrcNegOpenPrepare;
import kd.scm.src.common.negopen.SrcNegOpenContext;

/**
 * 议价单关联信息准备：议价组件及其明细（供应商、采购清单、明细id、供应商_清单），本轮已审核报价单及其明细
 */
public class SrcNegBillInfoPrepare implements ISrcNegOpenPrepare {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcNegOpenContext context) {
        prepareNegEntryInfo(context);
        prepareQuoteBillInfo(context);
    }

    /**
     * 议价单各组件的明细
     */
    protected void prepareNegEntryInfo(SrcNegOpenContext context) {
        DynamicObject negBillObj = context.getNegBillObj();
        for (String compKey : TemplateUtil.getCompKeyList(negBillObj)) {
            DynamicObject compObj = TemplateUtil.getCompData(negBillObj, compKey);
            // A component absent from the bill is skipped, so it never enters the component map,
            // and the quote step ignores it as well.
            if (null == compObj) {
                continue;
            }
            context.getCompKey_compObjMap().put(compKey, compObj);
            for (DynamicObject negEntryRow : compObj.getDynamicObjectCollection("entryentity")) {
                // Each id is read once and used both for its own collection and for the combined
                // key, e.g. supplier 101 with purchase list 202 gives "101_202".
                long supplierId = negEntryRow.getLong("supplier.id");
                long purlistId = negEntryRow.getLong("purlist.id");
                context.getSupplierIds().add(supplierId);
                context.getPurlistIds().add(purlistId);
                context.getNegEntryIds().add(negEntryRow.getLong("id"));
                context.getNegEntryRows().add(negEntryRow);
                // 供应商_采购清单
                context.getSupplier_purlistSet().add(supplierId + "_" + purlistId);
            }
        }
    }

    /**
     * 本轮已审核的报价单，及按来源议价明细id对应的报价明细
     */
    protected void prepareQuoteBillInfo(SrcNegOpenContext context) {
        // Only quote bills of this project and this round with audited status are loaded, and only
        // with the id, supplier and template fields.
        QFilter qfilter = new QFilter("project", "=", context.getProjectId());
        qfilter.and("turns", "=", context.getTurns());
        qfilter.and("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        DynamicObject[] quotebillObjs = BusinessDataServiceHelper.load("tnd_quotebill", "id,supplier,template",
                qfilter.toArray());
        context.setQuotebillObjs(quotebillObjs);
        for (DynamicObject quotebillObj : quotebillObjs) {
            // Each quote bill is searched only for component keys found on the negotiation bill.
            for (String compKey : context.getCompKey_compObjMap().keySet()) {
                DynamicObject compObj = TemplateUtil.getCompData(quotebillObj, compKey);
                if (null == compObj) {
                    continue;
                }
                for (DynamicObject quoteEntryRow : compObj.getDynamicObjectCollection("entryentity")) {
                    // Quote entries are keyed by their source entry id as text, so a later row
                    // with the same srcentryid replaces an earlier one, and a caller holding a
                    // long entry id must turn it into a String to look it up.
                    context.getNegId_quoteEntryMap().put(quoteEntryRow.getString("srcentryid"), quoteEntryRow);
                }
            }
        }
    }
}
