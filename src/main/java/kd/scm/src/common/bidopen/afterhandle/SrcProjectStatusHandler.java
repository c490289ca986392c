/*
 * Works out the bid-opening progress status of a project and saves it on the project's
 * src_bidopen_open record. setBidOpenStatus loads that record and walks a fixed priority chain of
 * checks: archive, termination, decision, negotiation, package opening flags, offline opening and
 * finally source type. The first non-null result wins, and the later checks are skipped. The
 * chosen value is saved through SrmCommonUtil, with its result map stored on the context, and is
 * also written to the project parameter cache under openstatus. The source-type step never returns
 * null, so a status is always chosen once the record exists.
 */
package kd.scm.src.common.bidopen.afterhandle;

import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.BidOpenStatusEnums;
import kd.scm.pds.common.enums.ProcessStatusEnums;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.util.PdsObjectCacheUtils;
import kd.scm.src.common.bidopen.ISrcBidOpenAfterHandler;
import kd.scm.src.common.bidopen.SrcBidOpenContext;

/**
 * 开标业务开标状态后处理
 *
 */
public class SrcProjectStatusHandler implements ISrcBidOpenAfterHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcBidOpenContext context) {
        // 设置开标进展状态
        setBidOpenStatus(context);
    }

    // 设置开标进展状态
    protected void setBidOpenStatus(SrcBidOpenContext context) {
        BizLog.log("###SrcProjectStatusHandler start setBidOpenStatus");
        // The open record shares the project's id. A project without one gets no status, and
        // nothing is cached.
        DynamicObject openObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(context.getProjectId()), "src_bidopen_open");
        // 开标单
        if (null == openObj) {
            return;
        }

        // The order of the guarded steps below is the priority. For example, an archived project
        // reports ARCHIVED even if it is also terminated.
        String openStatus = null;
        if (null == openStatus) {
            // 1、归档
            openStatus = getArchiveStatus(context);
        }
        if (null == openStatus) {
            // 2、终止
            openStatus = getTeminalStatus(context);
        }
        if (null == openStatus) {
            // 3、决标
            openStatus = getDecisionStatus(context);
        }
        if (null == openStatus) {
            // 4、洽谈
            openStatus = getNegotiateStatus(context);
        }
        if (null == openStatus) {
            // 5、分标段开标
            openStatus = getPackageOpenStatus(context, openObj);
        }
        if (null == openStatus) {
            // 6、线下开标
            openStatus = getOfflineOpenStatus(context);
        }
        if (null == openStatus) {
            openStatus = getOpenStatusBySourceType(context);
        }
        BizLog.log("###SrcProjectStatusHandler end setBidOpenStatus:" + openStatus);

        // The cache is written after the save and does not depend on its outcome.
        saveOpenStatus(context, openObj, openStatus);
        PdsObjectCacheUtils.setProjectParam(context.getProjectId(), "openstatus", openStatus);
    }

    // 1、归档
    private String getArchiveStatus(SrcBidOpenContext context) {
        QFilter archivefilters = new QFilter("id", "=", context.getProjectId());
        // Only an audited archive bill for the project counts; an unaudited one lets the chain
        // continue.
        archivefilters.and("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        if (QueryServiceHelper.exists("src_placeonfile", archivefilters.toArray())) {
            return BidOpenStatusEnums.ARCHIVED.getValue();
        }
        return null;
    }

    // 2、终止
    private String getTeminalStatus(SrcBidOpenContext context) {
        QFilter teminalfilters = new QFilter("id", "=", context.getProjectId());
        // Either the CLOSED or the TERMINATED business status on the project marks it terminated.
        teminalfilters.and(new QFilter("bizstatus", "=", ProcessStatusEnums.CLOSED.getValue())
                .or("bizstatus", "=", ProcessStatusEnums.TERMINATED.getValue()));
        if (QueryServiceHelper.exists("src_project", teminalfilters.toArray())) {
            return BidOpenStatusEnums.TERMINATED.getValue();
        }
        return null;
    }

    // 3、决标
    private String getDecisionStatus(SrcBidOpenContext context) {
        QFilter decfilters = new QFilter("id", "=", context.getProjectId());
        decfilters.and("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        if (QueryServiceHelper.exists("src_decision", decfilters.toArray())) {
            return BidOpenStatusEnums.DECISION.getValue();
        }
        // With no audited decision bill, input-price source types stop the chain here as OPEN. A
        // null source type number becomes an empty string, so contains() simply finds no match.
        String sourceType = context.getBillObj().getString("sourcetype.number");
        if (Objects.isNull(sourceType)) {
            sourceType = "";
        }
        if (SourceTypeEnums.getValues(SourceTypeEnums.INPUT_PRICE.getValue()).contains(sourceType)) {
            return BidOpenStatusEnums.OPEN.getValue();
        }
        return null;
    }

    // 4、洽谈
    private String getNegotiateStatus(SrcBidOpenContext context) {
        QFilter negfilters = new QFilter("project", "=", context.getProjectId());
        // Only negotiation bills whose isquotebidopen flag is 0 mark the project as negotiating.
        negfilters.and("isquotebidopen", "=", "0");
        if (QueryServiceHelper.exists("src_negotiatebill", negfilters.toArray())) {
            return BidOpenStatusEnums.NEGOTIATE.getValue();
        }
        return null;
    }

    // 5、分标段开标
    private String getPackageOpenStatus(SrcBidOpenContext context, DynamicObject openObj) {
        DynamicObjectCollection rows = openObj.getDynamicObjectCollection("entryentity");
        // With no package rows there is no package-based status, and the chain moves on to offline
        // opening.
        if (null == rows || 0 == rows.size()) {
            return null;
        }
        String openType = openObj.getString("opentype");
        // For open types 1 and 9, any row opened on either the technical or the business side
        // counts as fully OPEN.
        if ("1".equals(openType) || "9".equals(openType)) {
            if (rows.stream().anyMatch(e -> e.getBoolean("istecopen") || e.getBoolean("isbizopen"))) {
                return BidOpenStatusEnums.OPEN.getValue();
            }
        } else if ("4".equals(openType)) {
            // Open type 4 tracks the two sides across all rows. Rows {tec=true, biz=false} and
            // {tec=false, biz=true} give OPEN even though no single row has both. Only technical
            // gives TECOPEN, only business gives BIZOPEN, and neither gives null.
            boolean isTecOpen = false;
            boolean isBizOpen = false;
            if (rows.stream().anyMatch(e -> e.getBoolean("istecopen"))) {
                isTecOpen = true;
            }
            if (rows.stream().anyMatch(e -> e.getBoolean("isbizopen"))) {
                isBizOpen = true;
            }
            if (isTecOpen && isBizOpen) {
                return BidOpenStatusEnums.OPEN.getValue();
            } else if (isTecOpen) {
                return BidOpenStatusEnums.TECOPEN.getValue();
            } else if (isBizOpen) {
                return BidOpenStatusEnums.BIZOPEN.getValue();
            }
        } else {
            // For other open types, any business-opened row gives OPEN; failing that, any
            // technical-opened row gives TECOPEN.
            if (rows.stream().anyMatch(e -> e.getBoolean("isbizopen"))) {
                return BidOpenStatusEnums.OPEN.getValue();
            } else if (rows.stream().anyMatch(e -> e.getBoolean(("istecopen")))) {
                return BidOpenStatusEnums.TECOPEN.getValue();
            }
        }
        return null;
    }

    // 6、线下开标
    private String getOfflineOpenStatus(SrcBidOpenContext context) {
        QFilter purlistfilters = new QFilter("project", "=", context.getProjectId());
        // Any purchase-list row for the project in OPENED entry status counts as opened offline.
        purlistfilters.and("entrystatus", "=", ProjectStatusEnums.OPENED.getValue());
        if (QueryServiceHelper.exists("src_purlistf7", purlistfilters.toArray())) {
            return BidOpenStatusEnums.OPEN.getValue();
        }
        return null;
    }

    // 7、来源类型
    private String getOpenStatusBySourceType(SrcBidOpenContext context) {
        String sourceType = context.getBillObj().getString("sourcetype.number");
        if (Objects.isNull(sourceType)) {
            sourceType = "";
        }
        // As the last resort, input-price types map to DECISION and direct, net and internal-sale
        // purchase types map to OPEN. Every other value, including the empty string, maps to
        // NOOPEN.
        if (SourceTypeEnums.getValues(SourceTypeEnums.INPUT_PRICE.getValue()).contains(sourceType)) {
            return BidOpenStatusEnums.DECISION.getValue();
        } else if (SourceTypeEnums.getValues(SourceTypeEnums.DIRECT_PUR.getValue(),
                SourceTypeEnums.NET_PUR.getValue(), SourceTypeEnums.INTERNAL_SALE.getValue()).contains(sourceType)) {
            return BidOpenStatusEnums.OPEN.getValue();
        }
        return BidOpenStatusEnums.NOOPEN.getValue();
    }

    private void saveOpenStatus(SrcBidOpenContext context, DynamicObject openObj, String openStatus) {
        // A null status leaves the record unsaved and the context's result map untouched.
        if (null == openObj || null == openStatus) {
            return;
        }
        openObj.set("openstatus", openStatus);
        Map<String, Object> resultMap = SrmCommonUtil.saveDynamicObject("src_bidopen_open",
                new DynamicObject[] { openObj });
        // The save result map is handed back through the context so the caller can read it.
        context.setResultMap(resultMap);
    }
}
