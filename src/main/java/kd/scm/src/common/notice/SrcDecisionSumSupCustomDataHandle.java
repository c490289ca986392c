/*
 * Fills the "src_decisionsum_sup" notice table with "src_decisionsumsup" rows for a single
 * supplier. handleEntryData runs the query only when the template param map holds a supplier
 * DynamicObject. It loads that supplier's rows under the current bill and converts each one
 * through the template placeholders when present, and generically otherwise.
 */
package kd.scm.src.common.notice;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.noticetpl.context.PdsNoticeCustomDataContext;

public class SrcDecisionSumSupCustomDataHandle extends SrcCustomDataHandle {

    private static final long serialVersionUID = 1L;

    @Override
    public void handleEntryData(PdsNoticeCustomDataContext dataContext, List<Map<String, String>> customTableData) {
        super.handleEntryData(dataContext, customTableData);
        Map<String, Object> paramMap = dataContext.getNoticeTplContext().getParamMap();
        Set<String> proSet = getProSet(dataContext.getNoticeTplStr());
        Object sup = paramMap.get("supplier");
        if (null != sup && sup instanceof DynamicObject) {
            DynamicObject supObj = (DynamicObject) sup;
            QFilter filter = getQfilter(dataContext, supObj);
            DynamicObject[] cols = BusinessDataServiceHelper.load(this.getQueryDataEntityKey(),
                    getSelectFields(dataContext), filter.toArray(), null);
            for (DynamicObject col : cols) {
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
        // supObj must be non-null here; handleEntryData checks this before calling. The parent id
        // is compared as a string, so a bill pk of 1001 matches "1001".
        QFilter filter = new QFilter("supplier", "=", supObj.getPkValue());
        filter.and("supplier", ">", 0l);
        Object pkVal = dataContext.getNoticeTplContext().getBillObj().getPkValue();
        filter.and("parentid", "=", String.valueOf(pkVal));
        return filter;
    }

    @Override
    public String getCustomEntityKey() {
        return "src_decisionsum_sup";
    }

    @Override
    public String getQueryDataEntityKey() {
        return "src_decisionsumsup";
    }

}
