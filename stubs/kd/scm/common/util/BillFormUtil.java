// Stand-in for the shared supplier-management module's bill page helpers.
package kd.scm.common.util;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;

public class BillFormUtil {

    /** The show parameter of the bill page of that row, in that state. */
    public static BillShowParameter assembleShowBillFormParam(String formId, ShowType showType, OperationStatus status,
                                                              long pkId, Map<String, Object> params,
                                                              CloseCallBack closeCallBack) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        parameter.setStatus(status);
        parameter.setPkId(pkId);
        if (params != null) {
            parameter.setCustomParams(params);
        }
        parameter.setCloseCallBack(closeCallBack);
        return parameter;
    }
}
