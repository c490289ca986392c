/*
 * Checks a question form before it is saved, collecting every failed rule into one message rather
 * than stopping at the first. The rules cover the project, the package when the project's manage
 * type is 2, the content text, the supplier scope for origin 1 on the query entity, and a due date
 * that is not in the past. On a price-clarification form flagged for clarification, at least one
 * entry row must also be marked new. If any rule fails, the joined message is placed on the
 * context and the context is marked unsuccessful; otherwise the context is left as it was.
 */
package kd.scm.src.common.question.query;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pds.common.question.IPdsQuestionHandler;
import kd.scm.pds.common.question.PdsQuestionContext;

/**
 * 寻源-答疑提问单列表保存校验.
 */
public class SrcQuestionQueryVerify implements IPdsQuestionHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(PdsQuestionContext context) {
        beforeSaveVerify(context);
    }

    /**
     * 页面提交之前验证.
     * @param context 答疑上下文.
     */
    protected void beforeSaveVerify(PdsQuestionContext context) {
        // Messages are appended with no separator, and each localized text ends with its own full
        // stop.
        StringBuilder verifyMessage = new StringBuilder();
        // 必填项校验
        Object project = context.getView().getModel().getValue("project");
        if (project == null) {
            verifyMessage.append(ResManager.loadKDString("寻源项目不能为空。", "SrcQuestionQueryVerify_3",
                    "scm-src-common", new Object[0]));
        }
        String manageType = context.getView().getModel().getDataEntity()
                .getString("project.managetype");
        // Manage type 2 is the only value that makes the package required.
        if (StringUtils.equals("2", manageType)) {
            Object packageName = context.getView().getModel().getValue("package");
            if (packageName == null) {
                verifyMessage.append(ResManager.loadKDString("标段名称不能为空。", "SrcQuestionQueryVerify_4",
                    "scm-src-common", new Object[0]));
            }
        }
        // 判断内容是否为空，为空返回提示
        Object contentValue = context.getView().getModel().getValue("content");
        // Converting to a string lets isEmpty treat both a null value and an empty string as
        // missing content.
        String content = contentValue == null ? null : contentValue.toString();
        if (StringUtils.isEmpty(content)) {
            verifyMessage.append(ResManager.loadKDString("内容不能为空。", "SrcQuestionQueryVerify_5",
                "scm-src-common", new Object[0]));
        }

        // 来源为1的提问单，供应商范围不能为空
        if (context.getOrigin().equals("1") && context.getView().getEntityId().equals("src_query")) {
            // The supplier scope rows are read from the full data entity, and an empty collection
            // fails the rule.
            DynamicObjectCollection rows = context.getView().getModel().getDataEntity(true)
                    .getDynamicObjectCollection("supplierscope");
            if (rows.size() == 0) {
                verifyMessage.append(ResManager.loadKDString("供应商范围不能为空。", "SrcQuestionQueryVerify_7",
                        "scm-src-common", new Object[0]));
            }
        }

        Date duedate = context.getView().getModel().getDataEntity().getDate("duedate");
        // A missing due date passes. A date earlier than the current time from TimeServiceHelper,
        // for example one minute ago, fails.
        if (null != duedate && duedate.before(TimeServiceHelper.now())) {
            verifyMessage.append(ResManager.loadKDString("答疑截止时间 应晚于当前时间。", "SrcQuestionQueryVerify_8",
                    "scm-src-common", new Object[0]));
        }

        // 是否需要澄清 勾选时-至少有一条分录的是否新增行 是
        if ("tnd_priceclarify".equals(context.getView().getEntityId())
                && context.getView().getModel().getDataEntity().getBoolean("isclarify")) {
            DynamicObjectCollection rows = (DynamicObjectCollection) context.getView().getModel().getDataEntity(true)
                    .getDynamicObjectCollection("entryentity");
            // noneMatch is also true for an empty entry list, so a flagged clarification with no
            // rows fails.
            if (rows.stream().noneMatch(e -> e.getBoolean("isnew"))) {
                verifyMessage.append(
                        ResManager.loadKDString("没有需要澄清的分录，请修改价格或税率等。", "SrcQuestionQueryVerify_9",
                        "scm-src-common", new Object[0]));
            }
        }

        // An empty builder means every rule passed, and the context's success state is not changed
        // here.
        if (verifyMessage.length() > 0) {
            context.setMessage(verifyMessage.toString());
            context.setSucced(false);
        }
    }
}
