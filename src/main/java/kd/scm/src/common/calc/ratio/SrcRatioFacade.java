/*
 * Entry point for ratio-based award calculation. It builds a context for the bill and runs the
 * init stage. It then runs the prepare, process and result stages in that order, each selected by
 * the simple name of its stage interface. Calc way "1" always recalculates. Calc way "2"
 * recalculates only when no decision-summary row has this bill as parentid.
 */
package kd.scm.src.common.calc.ratio;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.src.common.calc.ISrcCalcFacade;
import kd.scm.src.common.calc.SrcCalcContext;
import kd.scm.src.common.calc.SrcCalcHelper;
import kd.scm.src.common.calc.SrcGlobalCalcContext;

/**
 * @Description 定率中标计算入口
 */
public class SrcRatioFacade implements ISrcCalcFacade {

    private static final long serialVersionUID = 1L;

    @Override
    public void calculate(String entityName, long billId, SrcGlobalCalcContext globalContext,
            boolean isResetPurlist) {
        SrcCalcContext context = SrcCalcHelper.createContext(entityName, billId, globalContext, isResetPurlist);
        initContext(context, ISrcRatioInit.class.getSimpleName());

        boolean isEmpty = false;
        // 计算方式为2时，检查是否已有定标汇总数据
        if (context.getRatioCalcWay().equals("2")) {
            // parentid is compared with the bill id as a string; any calc way other than "1" or
            // "2" skips recalculation entirely.
            QFilter qfilter = new QFilter("parentid", "=", String.valueOf(billId));
            isEmpty = !QueryServiceHelper.exists("src_decisionsumsup", qfilter.toArray());
        }

        // 计算方式为1，或计算方式为2且尚无数据时，重新计算
        if (context.getRatioCalcWay().equals("1") || isEmpty) {

            prepareData(context, ISrcRatioPrepare.class.getSimpleName());

            handleData(context, ISrcRatioProcess.class.getSimpleName());

            handleResult(context, ISrcRatioResult.class.getSimpleName());
        }
    }

    /**
     * Resolves the instance through ExtPluginFactory by this class's name; the cast requires
     * whatever it returns to be a SrcRatioFacade.
     */
    public static SrcRatioFacade getInstance() {
        return (SrcRatioFacade) ExtPluginFactory.getInstance()
                .getExtPluginInstanceSingle(SrcRatioFacade.class.getName());
    }
}
