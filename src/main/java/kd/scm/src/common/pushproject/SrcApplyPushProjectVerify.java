/*
 * Checks which selected entries can be pushed to project bills and builds the confirmation text.
 * getValidRows queries src_detail with the filter from SrcPushProjectUtils and fails the context
 * when nothing matches. initContext then narrows the handle ids to the matching rows and runs the
 * conversion to learn how many project bills would result. It writes either that count or the
 * conversion message into the context, where callers read verifyOk and verifyMessage.
 */
package kd.scm.src.common.pushproject;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsBOTPUtils;

/**
 * 寻源申请下推项目校验
 *
 *
 */
public class SrcApplyPushProjectVerify implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    /**
     * 校验操作事件，如果校验不通过，提示校验失败原因，是否继续？
     */
    @Override
    public void process(ExtPluginContext context) {
        SrcPushProjectUtils.applySetDefaultValue(context);
        pushVerify(context);
    }

    /**
     * 下推校验
     */
    public void pushVerify(ExtPluginContext context) {
        DynamicObjectCollection rows = getValidRows(context);
        if (null != rows && rows.size() > 0) {
            initContext(context, rows);
        }
    }

    /**
     * 寻源申请下推项目启动校验过滤条件生成
     */
    public DynamicObjectCollection getValidRows(ExtPluginContext context) {
        // verifyOk is reset to true first, so a false value from earlier steps does not carry
        // over; only an empty query result sets it false again.
        context.setVerifyOk(true);
        QFilter qfilter = SrcPushProjectUtils.getApplyQFilter(context);
        DynamicObjectCollection rows = QueryServiceHelper.query("src_detail", "id", qfilter.toArray());
        if (null == rows || rows.size() == 0) {
            context.setVerifyOk(false);
            context.setVerifyMessage(ResManager.loadKDString("您所选的记录不符合下推条件：寻源申请已审核，且手工下推项目启动，且寻源流程不为空，且未下推，请重新选择。",
                        "SrcApplyPushProjectVerify_0", "scm-src-common", new Object[0]));
            return null;
        }
       return rows;
    }

    /**
     * 初始化Context
     */
    public void initContext(ExtPluginContext context, DynamicObjectCollection rows) {
        // The selection size is read before the handle ids are replaced so the message can report
        // both counts. For example, 5 selected, 3 matching rows and 2 targets give the values 5, 3
        // and 2.
        int count = context.getHandleIds().size();
        Set<Long> handleIds = rows.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        context.setHandleIds(handleIds);
        //初始化BOTP参数
        SrcPushProjectUtils.applyInitBotpParam(context);
        SrcPushProjectInit init = new SrcPushProjectInit();
        init.process(context);
        PdsBOTPUtils.doConvertService(context);
        // A null target list means the conversion produced nothing, so its own message becomes the
        // verify message.
        if(null == context.getTargetObjs()){
            context.setVerifyOk(false);
            context.setVerifyMessage(context.getMessage());
        } else {
            context.setVerifyMessage(String.format(
                    ResManager.loadKDString("您选中%1$s条记录，其中%2$s条符合下推条件，系统将根据寻源流程、业务类型等分单依据，生成%3$s张项目启动单，是否继续？",
                            "SrcApplyPushProjectVerify_2", "scm-src-common", new Object[0]),
                    count, rows.size(), context.getTargetObjs().size()));
        }
    }
}
