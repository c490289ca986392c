/*
 * Fills the "src_purlist_stand" notice table with rows loaded from "src_purlistf7".
 * handleEntryData picks the filter by template type: a "pds_noticetpl" template queries every
 * supplier, while any other template needs a supplier DynamicObject in the param map, or nothing
 * is loaded. Rows are sorted by the "orderby001" setting. Each row is converted through the
 * template's placeholders when there are any, and generically otherwise.
 */
package kd.scm.src.common.notice;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.noticetpl.context.PdsNoticeCustomDataContext;
import kd.scm.pds.common.util.PdsOrderByUtils;

public class SrcDecisionPurListCustomDataHandle extends SrcCustomDataHandle {

    private static final long serialVersionUID = 1L;

    @Override
    public void handleEntryData(PdsNoticeCustomDataContext dataContext, List<Map<String, String>> customTableData) {
        super.handleEntryData(dataContext, customTableData);
        Set<String> proSet = getProSet(dataContext.getNoticeTplStr());
        QFilter filter = null;
        DynamicObject supObj = null;
        String tplKey = dataContext.getNoticeTplContext().getNoticeTpl().getDynamicObjectType().getName();
        String orderBy = PdsOrderByUtils.getOrderByString("orderby001");
        // supObj is still null on this branch, so getQfilter adds no supplier condition.
        if ("pds_noticetpl".equals(tplKey)) {
            filter = getQfilter(dataContext, supObj);
        } else {
            Map<String, Object> paramMap = dataContext.getNoticeTplContext().getParamMap();
            Object sup = paramMap.get("supplier");
            if (null != sup && sup instanceof DynamicObject) {
                supObj = (DynamicObject) sup;
                filter = getQfilter(dataContext, supObj);
            }
        }
        if (null != filter) {
            DynamicObject[] cols = BusinessDataServiceHelper.load(this.getQueryDataEntityKey(),
                    getSelectFields(dataContext), filter.toArray(), orderBy);
            for (DynamicObject col : cols) {
                // Placeholder conversion runs in entry mode, so "entryentity."-prefixed targets
                // come from each row and all other targets come from the bill's parent.
                if (proSet.size() > 0) {
                    customTableData.add(convertRowData(dataContext, col, proSet, true));
                } else {
                    customTableData.add(convertRowData(col));
                }
            }
        }

    }

    @Override
    public QFilter getQfilter(PdsNoticeCustomDataContext dataContext, DynamicObject supObj) {
        // A row must have a positive supplier id, entry status C and the bill's project. A given
        // supplier narrows the query to that supplier, and a true isOnlyShowWinDetail flag narrows
        // it to result 1.
        QFilter filter = new QFilter("supplier", ">", 0l);
        if (null != supObj) {
            filter.and("supplier", "=", supObj.getPkValue());
        }
        filter.and("entrystatus", "=", "C");
        Map<String, Object> paramMap = dataContext.getNoticeTplContext().getParamMap();
        if (null != paramMap) {
            Object isOnlyShowWinDetail = paramMap.get("isOnlyShowWinDetail");
            if (null != isOnlyShowWinDetail && (boolean) isOnlyShowWinDetail) {
                filter.and("result", "=", "1");
            }
        }
        filter.and("project", "=", dataContext.getNoticeTplContext().getBillObj().getPkValue());
        return filter;
    }

    @Override
    public String getCustomEntityKey() {
        return "src_purlist_stand";
    }

    @Override
    public String getQueryDataEntityKey() {
        return "src_purlistf7";
    }

    /**
     * Delegates unchanged to the base implementation.
     */
    @Override
    public Object getVal(DynamicObject obj, Object attribute, String pro, String fieldFormat) {
        return super.getVal(obj, attribute, pro, fieldFormat);
    }
}
