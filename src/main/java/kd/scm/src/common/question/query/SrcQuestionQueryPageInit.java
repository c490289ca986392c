/*
 * Fills a question form from the custom parameters passed to its view. When a project id is given,
 * it is written into the project field and the field is locked. A price-clarification form is the
 * exception: if its project's opening status is 1, 2 or 5, the project is not set. Afterwards the
 * submit button is hidden whenever the question utilities report that no audit is needed.
 */
package kd.scm.src.common.question.query;

import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.question.IPdsQuestionHandler;
import kd.scm.pds.common.question.PdsQuestionContext;
import kd.scm.pds.common.question.PdsQuestionUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 寻源-答疑提问单列表页面初始化.
 */
public class SrcQuestionQueryPageInit implements IPdsQuestionHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(PdsQuestionContext context) {
        pageInit(context);
        if (!PdsQuestionUtils.isQuestionNeedAutid(context.getView())) {
            context.getView().setVisible(false, new String[] {"submit"});
        }
    }

    /**
     * 根据参数设置项目值.
     * @param context 答疑上下文.
     */
    private void pageInit(PdsQuestionContext context) {

        Map<String, Object> customParams = PdsCommonUtils.getCustomParamMap(context.getView());
        // Without parameters, or without a project entry, the project field is left unset and
        // editable.
        if (customParams.size() == 0) {
            return;
        }

        Object project = customParams.get("project");
        if (project == null) {
            return;
        }

        // 单据是澄清单，项目开标状态为1、2、5时不设置项目
        if ("src_priceclarify".equals(context.getView().getEntityId())) {
            QFilter qfilters = new QFilter("id", "=", PdsCommonUtils.object2Long(project));
            qfilters.and("openstatus", "in", PdsCommonUtils.buildSet(new String[] {"1", "2", "5"}));
            // This queries the project F7 entity by id and status, and a match returns before the
            // project is set.
            if (QueryServiceHelper.exists("src_projectf7", qfilters.toArray())) {
                return;
            }
        }

        // 设置项目
        context.getView().getModel().setValue("project", project);
        // Disabling the field keeps the user from changing the preset project.
        context.getView().setEnable(false, new String[] {"project"});
    }
}
