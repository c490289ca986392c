/*
 * At negotiation opening, this calls closeUnAuditBill on tnd_quotebill for the project and turn.
 * It then moves the negotiated suppliers' other purchase-list rows of that turn from quoted to
 * opened, saving them only when any are found.
 */
package kd.scm.src.common.negopen.openhandle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.bidopen.SrcBidOpenUtils;
import kd.scm.src.common.negopen.ISrcNegOpenHandler;
import kd.scm.src.common.negopen.SrcNegOpenContext;

/**
 * 报价单状态处理类
 */
public class SrcQuoteBillStatusHandler implements ISrcNegOpenHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcNegOpenContext context) {
        // 关闭未审核报价单
        SrcBidOpenUtils.closeUnAuditBill("tnd_quotebill", context.getProjectId(), context.getTurns());
        // 更新报价明细状态
        updateQuoteEntryStatus(context);
    }
    
    protected void updateQuoteEntryStatus(SrcNegOpenContext context) {
        // 查询状态为已报价的但不是本次开标的明细，将供应商明细重置为已开标状态
        QFilter quoteFilter = new QFilter("project", "=", context.getProjectId());
        quoteFilter.and("turns", "=", context.getTurns());
        quoteFilter.and("entrystatus", "=", ProjectStatusEnums.QUOTED.getValue());
        quoteFilter.and("supplier", "in", context.getSupplierIds());
        // Rows whose entryid is one of this negotiation's entry ids keep their status.
        quoteFilter.and("entryid", "not in", context.getNegEntryIds());
        DynamicObject[] purlistRows = BusinessDataServiceHelper.load("src_purlistf7", 
                "entrystatus", quoteFilter.toArray());
        // Saving happens only when at least one row matched, and all matched rows are saved in one
        // call.
        if (purlistRows != null && purlistRows.length > 0) {
            for (DynamicObject purlistRow : purlistRows) {
                purlistRow.set("entrystatus", ProjectStatusEnums.OPENED.getValue());
            }
            PdsCommonUtils.saveDynamicObjects(purlistRows);
        }
    }
}
