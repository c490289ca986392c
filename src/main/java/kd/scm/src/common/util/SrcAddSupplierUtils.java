/*
 * Opens the add-supplier form as a modal dialog for the current bill and routes its close event to
 * callbackClassName under the action id "addsupplier".
 */
package kd.scm.src.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.OpenFormUtils;

public class SrcAddSupplierUtils {

    public static void openAddSupplier(IFormView fromView, String callbackClassName) {
        Map<String, Object> paramMap = new HashMap<String, Object>(4);
        paramMap.put("entityname", fromView.getEntityId());
        // The current data entity's primary key is sent as both project and billid, and turns is
        // fixed at "1".
        paramMap.put("project", SrmCommonUtil.getPkValue(fromView.getModel().getDataEntity()));
        paramMap.put("billid",
                SrmCommonUtil.getPkValue(fromView.getModel().getDataEntity()));
        paramMap.put("turns", "1");
        OpenFormUtils.openDynamicPage(fromView, "src_addsupplier", ShowType.Modal, paramMap,
                new CloseCallBack(callbackClassName, "addsupplier"));
    }

}
