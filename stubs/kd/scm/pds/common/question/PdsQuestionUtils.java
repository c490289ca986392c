// Stand-in for the shared sourcing module's question helpers: the F7 filters of a question page and
// its settings.
package kd.scm.pds.common.question;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.ParamUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SupplierUtil;

public class PdsQuestionUtils {

    private static long projectId(PdsQuestionContext context) {
        return context.getView().getModel().getDataEntity().getLong("project.id");
    }

    /** Projects that a question may name: the audited ones. */
    public static QFilter projectFilter(PdsQuestionContext context) {
        return new QFilter("billstatus", "=", "C");
    }

    /** Packages of the page's project. */
    public static QFilter packageFilter(PdsQuestionContext context) {
        return new QFilter("project", "=", projectId(context));
    }

    /** Suppliers invited to the page's project (src_bidopensupplier). */
    public static QFilter supplierScopeFilter(PdsQuestionContext context) {
        List<Long> supplierIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("src_bidopensupplier", "supplier",
                SupplierUtil.getValidInviteSupplierFilter(projectId(context), 0L).toArray())) {
            supplierIds.add(row.getLong("supplier"));
        }
        return new QFilter("id", "in", supplierIds);
    }

    /** Whether questions are audited: the parameter isquestionneedaudit, off when it is not set. */
    public static boolean isQuestionNeedAutid(IFormView view) {
        Object value = ParamUtil.getParamObj("pds", "isquestionneedaudit");
        return value != null && ("1".equals(value.toString()) || Boolean.parseBoolean(value.toString()));
    }

    /** The ids of the bills that the page was opened for (custom parameter billid). */
    public static List<Long> getBillIdsFromCustomParamMap(IFormView view) {
        List<Long> billIds = new ArrayList<>();
        Object ids = PdsCommonUtils.getCustomParamMap(view).get("billid");
        if (ids instanceof List) {
            for (Object id : (List<?>) ids) {
                billIds.add(PdsCommonUtils.object2Long(id));
            }
        }
        return billIds;
    }
}
