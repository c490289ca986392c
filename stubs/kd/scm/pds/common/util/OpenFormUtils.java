// Stand-in for the shared sourcing module's page-opening helpers: the page is shown on the view.
package kd.scm.pds.common.util;

import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class OpenFormUtils {

    public static void openBillPage(IFormView view, String formId, Object pkId, BillOperationStatus status,
                                    ShowType showType, Map<String, Object> params, CloseCallBack closeCallBack) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        parameter.setBillStatus(status);
        parameter.getOpenStyle().setShowType(showType);
        if (params != null) {
            parameter.setCustomParams(params);
        }
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }

    /** The list of the bill, its filter (if any) under the custom parameter "filter". */
    public static void openListPage(IFormView view, String billFormId, ShowType showType, Map<String, Object> params,
                                    QFilter filter, CloseCallBack closeCallBack) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.getOpenStyle().setShowType(showType);
        if (params != null) {
            parameter.setCustomParams(params);
        }
        if (filter != null) {
            parameter.setCustomParam("filter", filter.toSerializedString());
        }
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }
}
