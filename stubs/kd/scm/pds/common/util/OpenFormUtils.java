// Stand-in for the shared sourcing module's page opening: builds the show parameter and hands it
// to the view.
package kd.scm.pds.common.util;

import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class OpenFormUtils {

    /** Opens the list of the bill, filtered. */
    public static void openListPage(IFormView view, String billFormId, ShowType showType, Map<String, Object> paramMap,
                                    QFilter qfilter, CloseCallBack closeCallBack) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.getListFilterParameter().setFilter(qfilter);
        show(view, parameter, showType, paramMap, closeCallBack);
    }

    /** Opens the form, on the page of the given id when one is given. */
    public static void openDynamicPage(IFormView view, String formId, ShowType showType, Map<String, Object> paramMap,
                                       CloseCallBack closeCallBack, String targetPageId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        if (targetPageId != null && !targetPageId.isEmpty()) {
            parameter.setPageId(targetPageId);
        }
        show(view, parameter, showType, paramMap, closeCallBack);
    }

    private static void show(IFormView view, FormShowParameter parameter, ShowType showType,
                             Map<String, Object> paramMap, CloseCallBack closeCallBack) {
        parameter.getOpenStyle().setShowType(showType);
        if (paramMap != null) {
            parameter.setCustomParams(paramMap);
        }
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }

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

    /** Opens the list of the bill, filtered, as a page of the given parent page. */
    public static void openListPage(IFormView view, String billFormId, ShowType showType, Map<String, Object> paramMap,
                                    QFilter qfilter, CloseCallBack closeCallBack, String parentPageId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.getListFilterParameter().setFilter(qfilter);
        parameter.setParentPageId(parentPageId);
        show(view, parameter, showType, paramMap, closeCallBack);
    }

    /** Opens the form without a caption. */
    public static void openDynamicPage(IFormView view, String formId, ShowType showType, Map<String, Object> paramMap,
                                       CloseCallBack closeCallBack) {
        openDynamicPage(view, formId, showType, paramMap, closeCallBack, null);
    }

    /** Opens the base-data list to pick from, filtered, picking one row or several. */
    public static void openBaseF7Page(IFormView view, String formId, ShowType showType, Map<String, Object> paramMap,
                                      QFilter qfilter, CloseCallBack closeCallBack, boolean isMultiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(formId);
        parameter.setLookUp(true);
        parameter.setMultiSelect(isMultiSelect);
        parameter.getListFilterParameter().setFilter(qfilter);
        show(view, parameter, showType, paramMap, closeCallBack);
    }
}
