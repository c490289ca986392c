// Stand-in for the shared supplier-management module's page helper: asks the view to show a bill,
// as the sourcing module's page helper does.
package kd.scm.common.util;

import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.scm.pds.common.util.OpenFormUtils;

public class OpenFormUtil {

    public static void openBillPage(IFormView view, String formId, Object pkId, BillOperationStatus status,
                                    ShowType showType, Map<String, Object> params, CloseCallBack closeCallBack) {
        OpenFormUtils.openBillPage(view, formId, pkId, status, showType, params, closeCallBack);
    }
}
