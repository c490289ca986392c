/*
 * Drives a business-urge run through one fixed sequence. The implementation's queryUrgeMessage
 * first picks the rows to urge and may clear the verify flag. If the flag is still set, plan-item
 * times are copied into the shared "fieldid" map, and the implementation's own time lookup runs
 * only when no begin date was found there. A message is sent only when sending was requested, the
 * check passed and rows remain. Every step reads and writes the same ExtPluginContext, including
 * the "fieldid" map in paramMap2.
 */
package kd.scm.src.common.bizurge;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.sdk.annotation.SdkPublic;

/**
 * Description: 业务催办 
 */

@SdkPublic
public interface ISrcBizUrgeHandler extends IExtPluginHandler {


    /**
     * Any step may change the rows, the message or the verify flag seen by the steps after it.
     */
    @Override
    default void process(ExtPluginContext context) {

        // 查询符合条件业务数据行
        queryUrgeMessage(context);
        if (context.isVerifyOk()) {

            // 查询计划时间
            querySourcePlanTime(context);

            // 查询催办时间
            Map<String, Object> fieldidMap = (Map<String, Object>) context.getParamMap2()
                .get("fieldid");
            // A non-null begindate from the plan item takes precedence, so queryUrgePlanTime is
            // skipped. Without a "fieldid" map it is skipped as well.
            if (null != fieldidMap && null == fieldidMap.get("begindate")) {
                queryUrgePlanTime(context);
            }
        }

        // 发送消息
        if (context.isSendMessage() && context.isVerifyOk() && null != context.getRows()
            && context.getRows().length > 0) {
            sendUrgeMessage(context);
        }
    }

    /**
     * 查询数据，这个方法一定要重写
     */
    public void queryUrgeMessage(ExtPluginContext context);

    /**
     * 查询计划时间
     */
    default void querySourcePlanTime(ExtPluginContext context) {

        // The plan item is matched on project and on planitem.bizurge equal to the context's bill
        // id, which bizUrgeQueryAndSend fills with the extension plugin id.
        QFilter qfilter = new QFilter("project", "=", context.getProjectId());
        qfilter.and(new QFilter("planitem.bizurge", "=", context.getBillId()));

        String selectFields = DynamicObjectUtil.getSelectfields("src_planitemf7", false);
        DynamicObject planObj = QueryServiceHelper.queryOne("src_planitemf7", selectFields,
            qfilter.toArray());
        // Eight time fields are copied into the shared map when a plan item exists. If the copied
        // begindate is itself null, process still calls queryUrgePlanTime.
        if (null != planObj) {
            ((Map<String, Object>) context.getParamMap2().get("fieldid"))
                .put("begindate", planObj.get("begindate"));
            ((Map<String, Object>) context.getParamMap2().get("fieldid"))
                .put("enddate", planObj.get("enddate"));
            ((Map<String, Object>) context.getParamMap2().get("fieldid"))
                .put("hours", planObj.get("hours"));
            ((Map<String, Object>) context.getParamMap2().get("fieldid"))
                .put("begindate2", planObj.get("begindate2"));
            ((Map<String, Object>) context.getParamMap2().get("fieldid"))
                .put("enddate2", planObj.get("enddate2"));
            ((Map<String, Object>) context.getParamMap2().get("fieldid"))
                .put("hours2", planObj.get("hours2"));
            ((Map<String, Object>) context.getParamMap2().get("fieldid"))
                .put("timediff", planObj.get("timediff"));
            ((Map<String, Object>) context.getParamMap2().get("fieldid"))
                .put("plandiff", planObj.get("plandiff"));
        }
    }

    /**
     * 查询催办时间
     */
    void queryUrgePlanTime(ExtPluginContext context);

    /**
     * 发送消息
     */
    public void sendUrgeMessage(ExtPluginContext context);

}
