/*
 * Closes unaudited tender bills and quote bills of the context's project during opening. Quote
 * bills are limited by the NEGOTIATE00 turn value, while tender bills pass null for it.
 */
package kd.scm.src.common.bidopen.handle;

import kd.scm.pds.common.enums.QuoteTurnsEnums;
import kd.scm.src.common.bidopen.ISrcBidOpenHandler;
import kd.scm.src.common.bidopen.SrcBidOpenContext;
import kd.scm.src.common.bidopen.SrcBidOpenUtils;

/**
 * 功能描述：关闭未审核的单据
 * 
 */
public class SrcCloseUnAuditBill implements ISrcBidOpenHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcBidOpenContext context) {
        // 关闭未审核的单据
        SrcBidOpenUtils.closeUnAuditBill("tnd_tenderbill", context.getProjectId(), null);
        SrcBidOpenUtils.closeUnAuditBill("tnd_quotebill", context.getProjectId(), QuoteTurnsEnums.NEGOTIATE00.getValue());
    }
}
