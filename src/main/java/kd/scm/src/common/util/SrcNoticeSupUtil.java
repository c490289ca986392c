/*
 * Opens or extends the supplier notice for a sourcing bill. showNoticeSup looks up an existing
 * pds_noticesupplier record by source bill id and entity name, optionally narrowed to a letters
 * type. It opens that record in a new tab in the status matching its bill status, or opens a new
 * one seeded with the source bill. notifySupplier hands the notify action to an extension plugin
 * chosen by form and operation key.
 */
package kd.scm.src.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.BillFormUtil;
import kd.scm.pds.common.enums.PdsLettersTypeEnum;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.src.common.notice.SrcNotifySupplierHandler;

public class SrcNoticeSupUtil {

    /**
     * 寻源通知供应商.
     *
     * @param obj
     *            单据对象
     * @param view
     *            View对象
     */
    public static void showNoticeSup(DynamicObject obj, IFormView view) {
        showNoticeSup(obj, view, null);
    }

    /**
     * 根据通知函类别打开对应类型的通知函
     *
     * @param obj
     *            单据对象
     * @param view
     *            View对象
     * @param lettersType 通知函类别
     */
    public static void showNoticeSup(DynamicObject obj, IFormView view, PdsLettersTypeEnum lettersType) {

        Object pkVal = obj.getPkValue();
        String entityKey = obj.getDynamicObjectType().getName();
        Map<String, Object> params = new HashMap<>(2);
        long noticeId = 0;
        // The source bill id is compared as text, so the primary key is converted with
        // String.valueOf.
        QFilter noticeFilter = new QFilter("srcbillid", "=", String.valueOf(pkVal));
        noticeFilter.and("srcbilltype", "=", entityKey);
        if (null != lettersType) {
            noticeFilter.and("supplierentry.supletterstype", "=", lettersType.getVal());
        }
        DynamicObject noticeObj = QueryServiceHelper.queryOne("pds_noticesupplier", "id,billstatus", new QFilter[] {noticeFilter});
        String billStatus = BillStatusEnum.SAVE.getVal();
        // An existing notice opens with its own id. When none exists the id stays 0, and the
        // source bill id and type are passed so the new notice can link back.
        if (null != noticeObj) {
            billStatus = 	noticeObj.getString("billstatus");
            noticeId = noticeObj.getLong("id");
        } else {
            params.put("srcbillid", pkVal);
            params.put("srcbilltype", entityKey);
        }
        //通知供应商时Letterstype默认空
        if (lettersType != null) {
            params.put("letterstype", lettersType.getVal());
        } else {
            params.put("letterstype", "");
        }
        // noticeId 0 means no existing notice, so the form is told to create one.
        if (0 == noticeId) {
            params.put("noticesupplier_isnew", "1");
        }
        BillShowParameter showParam = BillFormUtil.assembleShowBillFormParam("pds_noticesupplier", ShowType.MainNewTabPage, OperationStatus.EDIT, noticeId, params, null);

        // Save, submit and audit statuses map to the matching form status; for any other status no
        // form status is set here.
        if (Objects.equals(BillStatusEnum.SAVE.getVal(), billStatus)) {
            showParam.setBillStatus(BillOperationStatus.EDIT);
        } else if (Objects.equals(BillStatusEnum.SUBMIT.getVal(), billStatus)) {
            showParam.setBillStatus(BillOperationStatus.SUBMIT);
        } else if (Objects.equals(BillStatusEnum.AUDIT.getVal(), billStatus)) {
            showParam.setBillStatus(BillOperationStatus.AUDIT);
        }
        view.showForm(showParam);
    }

    /**
     * 单据实现自定义扩展, 将通知供应商操作扩展出来，使得各单据可以自定义通知函
     *
     * @param view 视图
     * @param billObj 单据对象
     * @param operationKey 操作标识
     * @param lettersType 通知函类别
     * @param tipMessage 提示信息
     */
    public static void notifySupplier(IFormView view, DynamicObject billObj, String operationKey, PdsLettersTypeEnum lettersType, String tipMessage) {
        ExtPluginContext context = new ExtPluginContext();
        context.setView(view);
        context.setOperationKey(operationKey);
        context.setVerifyMessage(tipMessage);
        context.setBillObj(billObj);
        Map<Object, Object> paramMap = new HashMap<>(1);
        paramMap.put("letterstype", lettersType);
        context.setParamMap(paramMap);
        // The plugin number joins the form entity id, operation key and handler class simple name
        // with underscores, e.g. form f and operation op give f_op_SrcNotifySupplierHandler.
        String number = view.getEntityId() + '_' + operationKey + '_' + SrcNotifySupplierHandler.class.getSimpleName();
        ExtPluginFactory.executeExtplugin(number, context, false);
    }
}
