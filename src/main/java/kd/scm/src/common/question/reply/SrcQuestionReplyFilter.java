/*
 * Sets the list filter for reference fields opened from a reply form, chosen by the name of the
 * field in the before-F7 event. Project lookups use the shared project filter plus the
 * project-member filter when one exists. Package and supplier scope use their own shared filters.
 * Unlike the query-side filter, supplier scope gets no extra show-all filter, and the list
 * parameter is only cast when a filter was built.
 */
package kd.scm.src.common.question.reply;

import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.question.IPdsQuestionHandler;
import kd.scm.pds.common.question.PdsQuestionContext;
import kd.scm.pds.common.question.PdsQuestionUtils;
import kd.scm.src.common.util.SrcProjectMemberUtil;

/**
 * 寻源-答疑回复单列表过滤
 */
public class SrcQuestionReplyFilter implements IPdsQuestionHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(PdsQuestionContext context) {
        beforeF7Filter(context);
    }

    /**
     * Any field other than project, package or supplierscope leaves the lookup list unfiltered by
     * this method.
     */
    protected void beforeF7Filter(PdsQuestionContext context) {
        QFilter qfilter = null;
        String key = context.getBeforeF7Evt().getProperty().getName();
        switch (key) {
        case "project":
            qfilter = PdsQuestionUtils.projectFilter(context);
            // The member filter is built for the src_question entity, the same as on the query
            // side.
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
        default:
            break;
        }
        if (null != qfilter) {
            ListShowParameter formShowParameter = (ListShowParameter) context.getBeforeF7Evt()
                    .getFormShowParameter();
            formShowParameter.getListFilterParameter().setFilter(qfilter);
        }
    }

}
