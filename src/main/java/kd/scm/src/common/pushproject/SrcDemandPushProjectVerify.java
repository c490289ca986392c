/*
 * Checks, before a demand push, which selected rows qualify and how many projects they would
 * create. process sets the demand defaults and queries the qualifying rows. Only when some rows
 * qualify does it narrow the handle ids to them and run a trial conversion, whose target count
 * goes into the confirmation message. The verify result and message are left in the context for
 * the caller.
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
 * 寻源需求下推项目校验
 *
 */
public class SrcDemandPushProjectVerify implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        SrcPushProjectUtils.demandSetDefaultValue(context);
        DynamicObjectCollection rows = getValidRows(context);
        if (null != rows) {
            initContext(context, rows);
        }
    }

    /**
     * 寻源需求下推项目启动校验过滤条件生成
     */
    public DynamicObjectCollection getValidRows(ExtPluginContext context) {
        // Verification starts as passed and is switched off only when no row qualifies or the
        // trial conversion yields no targets.
        context.setVerifyOk(true);
        QFilter qfilter = SrcPushProjectUtils.getDemandQFilter(context);
        DynamicObjectCollection rows = QueryServiceHelper.query("src_demandf7two", "id", qfilter.toArray());
        // When no row qualifies, a fixed message is set and null is returned, which makes process
        // skip the conversion.
        if (rows.size() == 0) {
            context.setVerifyOk(false);
            context.setVerifyMessage(ResManager.loadKDString("您所选的记录不符合下推条件：寻源需求已审核，且手工下推项目启动，且寻源流程不为空，且未下推，请重新选择。",
                    "SrcDemandPushProjectVerify_0", "scm-src-common", new Object[0]));
            return null;
        }
        return rows;
    }

    /**
     * 初始化Context：the qualifying rows become the handle ids, and a trial conversion counts the
     * projects they would make.
     */
    public void initContext(ExtPluginContext context, DynamicObjectCollection rows) {
        // The count is taken before the handle ids are replaced, so the message compares selected
        // rows with qualifying ones, e.g. 5 selected, 3 qualifying, 2 projects.
        int count = context.getHandleIds().size();
        Set<Long> handleIds = rows.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        // From here on, the handle ids are only the qualifying rows, and the conversion below
        // works on those.
        context.setHandleIds(handleIds);
        SrcPushProjectUtils.demandInitBotpParam(context);
        // The reset clears targets from any earlier conversion, so the result checked below comes
        // from this trial alone.
        new SrcPushProjectInit().process(context);
        PdsBOTPUtils.doConvertService(context);
        // A null target list means the conversion failed, and its message becomes the verify
        // message.
        if (null == context.getTargetObjs()) {
            context.setVerifyOk(false);
            context.setVerifyMessage(context.getMessage());
        } else {
            context.setVerifyMessage(String.format(
                    ResManager.loadKDString("您选中%1$s条记录，其中%2$s条符合下推条件，系统将根据寻源流程、业务类型等分单依据，生成%3$s张项目启动单，是否继续？",
                            "SrcDemandPushProjectVerify_1", "scm-src-common", new Object[0]),
                    count, rows.size(), context.getTargetObjs().size()));
        }
    }
}
