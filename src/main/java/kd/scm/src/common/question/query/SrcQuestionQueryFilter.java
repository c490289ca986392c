/*
 * Narrows the list shown when a reference (F7) field on a question form opens. The name of the
 * field in the before-F7 event selects a filter from the shared question utilities, and that
 * filter is set on the list of the form being shown. For the project field, a project-member
 * filter is joined when one is returned. For the supplier scope field, a show-all-suppliers filter
 * is also added to the event.
 */
package kd.scm.src.common.question.query;

import java.util.Objects;

import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.question.IPdsQuestionHandler;
import kd.scm.pds.common.question.PdsQuestionContext;
import kd.scm.pds.common.question.PdsQuestionUtils;
import kd.scm.pds.common.supplierfilter.SupplierFilterUtils;
import kd.scm.src.common.util.SrcProjectMemberUtil;

/**
 * 寻源-答疑提问单列表过滤器
 */
public class SrcQuestionQueryFilter implements IPdsQuestionHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(PdsQuestionContext context) {
        beforeF7Filter(context);
    }

    /**
     * 列表过滤器.
     * @param context 答疑上下文.
     */
    protected void beforeF7Filter(PdsQuestionContext context) {
        QFilter qfilter = null;
        String key = context.getBeforeF7Evt().getProperty().getName();
        switch (key) {
            case "project":
                qfilter = PdsQuestionUtils.projectFilter(context);
                QFilter questionFilter = SrcProjectMemberUtil.getProjectMemberFilter("src_question");
                // 按项目成员过滤
                if (null != questionFilter) {
                    qfilter.and(questionFilter);
                }
                break;
            case "package":
                qfilter = PdsQuestionUtils.packageFilter(context);
                break;
            case "supplierscope":
                qfilter = PdsQuestionUtils.supplierScopeFilter(context);
                break;
            // Any other field leaves qfilter null, so the list filter is not touched at the end.
            default:
                break;
        }
        ListShowParameter formShowParameter = (ListShowParameter) context.getBeforeF7Evt()
                .getFormShowParameter();
        // This runs after the switch whether or not supplierScopeFilter returned a filter.
        if (Objects.equals(key, "supplierscope")) {
            SupplierFilterUtils.addShowAllSupFilter(context.getBeforeF7Evt());
        }
        // The computed filter is set on the list to be shown, and this step is skipped when no
        // case produced one.
        if (null != qfilter) {
            formShowParameter.getListFilterParameter().setFilter(qfilter);
        }
    }

}
