/*
 * Prepares a reply form from the bill ids passed in its custom parameters. When more than one bill
 * is replied to at once, the per-question fields are hidden. For users who are not suppliers, the
 * supplier-scope control, if present, is filled with the distinct suppliers of the chosen bills
 * under the current project. Those suppliers are read by one query on the view's own entity.
 */
package kd.scm.src.common.question.reply;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.question.IPdsQuestionHandler;
import kd.scm.pds.common.question.PdsQuestionContext;
import kd.scm.pds.common.question.PdsQuestionUtils;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 寻源-答疑回复单列表页面初始化.
 */
public class SrcQuestionReplyPageInit implements IPdsQuestionHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(PdsQuestionContext context) {
        replyPageInit(context);
    }

    /**
     * 答疑回复单列表界面初始化
     * 
     * @param context 答疑上下文
     */
    protected void replyPageInit(PdsQuestionContext context) {
        List<Long> billIds = PdsQuestionUtils.getBillIdsFromCustomParamMap(context.getView());
        // 大于1，批量处理隐藏指定字段
        if (billIds.size() > 1) {
            context.getView().setVisible(false, new String[] {"questype"});
            context.getView().setVisible(false, new String[] {"project"});
            context.getView().setVisible(false, new String[] {"package"});
            context.getView().setVisible(false, new String[] {"content"});
            context.getView().setVisible(false, new String[] {"supplier"});
            context.getView().setVisible(false, new String[] {"bizpartner"});
        }
        // Supplier users skip the supplier-scope lookup entirely.
        if (null != context.getView() && !PdsCommonUtils.isSupUser()) {// 非供应商用户
            setSupplierScore(context, billIds);
        }
    }
    
    /**
     * 设置供应商范围控件
     * 
     * @param context 答疑上下文
     * @param billIds 选择单据集合
     */
    protected void setSupplierScore(PdsQuestionContext context, List<Long> billIds) {
        Control control = context.getView().getControl("supplierscope2");
        // Forms without a supplierscope2 control are left unchanged.
        if (null != control) {
            // Only bills that are both in billIds and under the form's current project count, so a
            // bill from another project contributes no supplier.
            QFilter questionFilter = new QFilter("project", "=", context.getView().getModel()
                    .getDataEntity().getLong("project.id")).and("id", "in", billIds);
            DynamicObjectCollection rows = QueryServiceHelper.query(context.getView().getEntityId(),
                    "supplier.id", questionFilter.toArray());
            // Collecting into a set drops duplicates, so a supplier who asked several of the
            // chosen questions appears once.
            Set<Long> suppleirIds = rows.stream().map(e -> e.getLong("supplier.id")).collect(Collectors.toSet());
            MultiBasedataUtils.setMultiBasedataForModel(
                    context.getView().getModel(), suppleirIds, "supplierscope2");
        }
    }

}
