/*
 * Builds the filter that selects which of the handled detail rows may be pushed into a project and
 * stores it in the context. The bill field is the path from a row to its header bill.
 */
package kd.scm.src.common.pushproject;

import kd.bos.orm.query.QFilter;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 寻源申请下推项目过滤条件：of the selected apply details, those whose apply is audited, is pushed into
 * projects (isproject "1" by hand or "2" on audit; on audit only "2"), has a flow, and that are not
 * in a project yet.
 */
public class SrcApplyPushProjectGetQFilter implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        context.setQfilters(getQFilter(context, "billid"));
    }

    /**
     * billField is put before each header condition, e.g. "billid" gives billid.billstatus,
     * billid.isproject and billid.srctype2.
     */
    protected QFilter getQFilter(ExtPluginContext context, String billField) {
        // Only the ids the context is handling can match, so no other row is ever returned.
        QFilter qfilter = new QFilter("id", "in", context.getHandleIds());
        qfilter.and(billField + ".billstatus", "=", BillStatusEnum.AUDIT.getVal());
        // The two modes accept different isproject values, so a row with "1" qualifies only when
        // isHandleOk is false.
        if (context.isHandleOk()) {
            qfilter.and(billField + ".isproject", "=", "2");
        } else {
            qfilter.and(new QFilter(billField + ".isproject", "=", "1").or(billField + ".isproject", "=", "2"));
        }
        qfilter.and(billField + ".srctype2", "!=", 0L);
        // A row whose project is 0 has not been pushed yet, which keeps a second push from taking
        // the same row again.
        qfilter.and("project", "=", 0L);
        return qfilter;
    }
}
