/*
 * Extension-plugin check with two stages. After the plugin filter matches, it first requires at
 * least one purchase-list row of the project with the opened entry status, and stops with a
 * message otherwise. Only when the bill is a decision bill and the operation key is the ratio
 * calculation does it also require a row with an award share above 0. That second requirement is
 * skipped when the project's source type is one of the two scheme-award types.
 */
package kd.scm.src.common.calc.verify;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * @Description 根据分录状态判断是否允许综合计算。
 **/
public class SrcSynthCalcVerifyOpenAndRatio implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        if (!ExtFilterUtils.isMatchSourceTypeAndSourceFlow(context, this.getClass().getName(),
                ISrcSynthCalcVerify.class.getSimpleName())) {
            return;
        }
        // The ratio check is reached only after this opening check passes, so a project with no
        // opened rows reports only the opening message.
        if (!isAllowSynthCalc(context)) {
            getUnSuccedResult(context,
                    ResManager.loadKDString(
                            "报价单分录状态为未开标，请先开标后再进行综合计算。",
                            "SrcSynthCalcVerifyOpenAndRatio_0",
                            "scm-src-common"));
            return;
        }
        if ("src_decision".equals(context.getBillObj().getDataEntityType().getName()) && "ratiocalculate".equals(context.getOperationKey())) {
            if (!isAllowRatioCalculate(context)) {
                getUnSuccedResult(context,
                        ResManager.loadKDString(
                                "请先填写定标份额后，再进行占比计算。",
                                "SrcSynthCalcVerifyOpenAndRatio_1",
                                "scm-src-common"));
            }
        }
    }

    /**
     * 判断是否允许综合计算
     *
     * @return true 允许
     * false 不允许
     */
    private boolean isAllowSynthCalc(ExtPluginContext context) {
        QFilter qfilters = new QFilter("project", "=", SrmCommonUtil.getPkValue(context.getProjectObj()));
        qfilters.and("entrystatus", "=", ProjectStatusEnums.OPENED.getValue());
        // The test is exact equality with the opened status, so rows holding any other status
        // value do not count, unlike the >= test in SrcSynthCalcVerifyPurlist.
        if (QueryServiceHelper.exists("src_purlistf7", qfilters.toArray())) {
            return true;
        }
        return false;
    }

    /**
     * 点击【占比计算】根据定标份额计算定标占比，当定标份额为0时，不允许占比计算
     */
    private boolean isAllowRatioCalculate(ExtPluginContext context) {
        // Scheme-award projects pass without the share query.
        if(isSchemeAward(context)){
            return true;
        }
        QFilter qfilters = new QFilter("project", "=", SrmCommonUtil.getPkValue(context.getProjectObj()));
        qfilters.and("orderratio", ">", 0);
        if (QueryServiceHelper.exists("src_purlistf7", qfilters.toArray())) {
            return true;
        }
        return false;
    }

    /**
     * 方案定标的寻源方式不校验定标份额
     */
    private boolean isSchemeAward(ExtPluginContext context){
        // The source type is read from the project object's own sourcetype field, not through
        // projectf7 as in the other checks.
        String sourceType = context.getProjectObj().getString("sourcetype.number");
        Set<String> sourceTypeSet=SourceTypeEnums.getValues(new String[]{SourceTypeEnums.SCHEME_AWARD.getValue(),SourceTypeEnums.SCHEME_AWARD2.getValue()});
        return sourceTypeSet.contains(sourceType);
    }
}
