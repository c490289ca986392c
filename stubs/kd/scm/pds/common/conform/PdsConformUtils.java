// Stand-in for the shared sourcing module's compliance checks. Compliance results are host rows of
// pds_conformresult (srcentity, srcbillid); compliance schemes are host rows of pds_conformscheme
// (bizobject, enable).
package kd.scm.pds.common.conform;

import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.util.OpenFormUtils;

public class PdsConformUtils {

    private static QFilter resultFilter(ExtPluginContext context) {
        return new QFilter("srcentity", "=", context.getEntityId()).and("srcbillid", "=", context.getBillId());
    }

    /** Whether compliance results of the bill exist. */
    public static boolean isExistRelatedConformBill(ExtPluginContext context) {
        return QueryServiceHelper.exists("pds_conformresult", resultFilter(context).toArray());
    }

    /** Whether an enabled compliance scheme controls the bill's entity. */
    public static boolean isNeedConformControl(ExtPluginContext context) {
        QFilter filter = new QFilter("bizobject", "=", context.getEntityId()).and("enable", "=", "1");
        return QueryServiceHelper.exists("pds_conformscheme", filter.toArray());
    }

    /** Opens the list of the bill's compliance results. */
    public static void showConformResult(ExtPluginContext context) {
        OpenFormUtils.openListPage(context.getView(), "pds_conformresult", ShowType.MainNewTabPage, null,
                resultFilter(context), null);
    }
}
