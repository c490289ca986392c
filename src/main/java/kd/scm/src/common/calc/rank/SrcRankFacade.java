/*
 * Runs the ranking recommendation for one bill as a fixed pipeline of pluggable steps, each looked
 * up through ExtPluginFactory by an interface or class simple name. calculate builds a
 * SrcCalcContext and runs the init and prepare stages. It then runs the scheme, process and result
 * stages either once for the whole bill or, when the context reports package schemes, once per
 * entry of the scheme map. The static helpers fetch plugin lists or single handlers and store them
 * on the SrcGlobalCalcContext, so later calls that share that global context reuse the same
 * instances.
 */
package kd.scm.src.common.calc.rank;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.src.common.calc.ISrcCalcFacade;
import kd.scm.src.common.calc.ISrcCalculate;
import kd.scm.src.common.calc.SrcCalcContext;
import kd.scm.src.common.calc.SrcCalcHelper;
import kd.scm.src.common.calc.SrcGlobalCalcContext;

/**
 * @descripation 排名推荐
 */
public class SrcRankFacade implements ISrcCalcFacade {

    private static final long serialVersionUID = 1L;

    public SrcRankFacade() {
    }

    @Override
    public void calculate(String entityName, long billId, SrcGlobalCalcContext globalContext, boolean isResetPurlist) {
        SrcCalcContext context = SrcCalcHelper.createContext(entityName, billId, globalContext, isResetPurlist);
        // 初始化 获取参数
        initContext(context, ISrcRankInit.class.getSimpleName());
        //准备数据
        prepareData(context, ISrcRankPrepare.class.getSimpleName());

        // Without package schemes, the scheme info is loaded and reset once and the process and
        // result stages run with no package filter set here.
        if (!context.isIspkgscheme()) {
            getPkgSchemeInfo(context);
            resetPkgSchemeInfo(context);
            //数据处理
            handleData(context, ISrcRankProcess.class.getSimpleName());
            //结果返回
            handleResult(context, ISrcRankResult.class.getSimpleName());

        } else {
            // Each key is a package group id held as a decimal string and parsed with
            // Long.parseLong, so a non-numeric key throws NumberFormatException; each value is the
            // scheme id for that group.
            for (Map.Entry<String, Long> pkgScheme : context.getSchemeMap().entrySet()) {
                // The clear step comes first so figures from the previous package do not leak into
                // this pass, and the ids are set before the scheme steps run so those steps see
                // the current package.
                clearContextTempData(context);
                context.setPkgGroupId(Long.parseLong(pkgScheme.getKey()));
                context.setPkgSchemeId(pkgScheme.getValue());

                getPkgSchemeInfo(context);
                resetPkgSchemeInfo(context);

                // Limits the following process and result stages to rows whose package.id equals
                // the current group key.
                context.setPackageFilter(new QFilter("package.id", QCP.equals, Long.parseLong(pkgScheme.getKey())));
                //数据处理
                handleData(context, ISrcRankProcess.class.getSimpleName());
                //结果返回
                handleResult(context, ISrcRankResult.class.getSimpleName());
            }
        }
    }

    public static SrcRankFacade getInstance() {
        // The lookup uses the fully qualified class name, unlike the step lookups below, which
        // pass a simple name and a default class name.
        return ExtPluginFactory.getInstance().getExtPluginInstanceSingle(SrcRankFacade.class.getName());
    }

    public static void clearContextTempData(SrcCalcContext context) {
        ISrcCalculate rankClearContext = ExtPluginFactory.getInstance().getExtPluginInstanceSingle(SrcRankClearContext.class.getSimpleName(), SrcRankClearContext.class.getName());
        rankClearContext.process(context);
    }

    public static void getPkgSchemeInfo(SrcCalcContext context) {
        ISrcCalculate rankInitScheme = ExtPluginFactory.getInstance().getExtPluginInstanceSingle(SrcRankInitScheme.class.getSimpleName(), SrcRankInitScheme.class.getName());
        rankInitScheme.process(context);
    }

    public static void resetPkgSchemeInfo(SrcCalcContext context) {
        ISrcCalculate rankClearContext = ExtPluginFactory.getInstance().getExtPluginInstanceSingle(SrcRankResetSchemeInfo.class.getSimpleName(), SrcRankResetSchemeInfo.class.getName());
        rankClearContext.process(context);
    }

    /**
     * The plugin list is cached on the global context the first time and reused on every later
     * call sharing that context, whatever pluginNumber those calls pass; the plugins run in list
     * order against the same context.
     */
    public static void rankCoreCalc(SrcCalcContext context, String pluginNumber) {
        List<ISrcCalculate> rankCoreCalcs = context.getGlobalContext().getRankCoreCalcs();
        if (null == rankCoreCalcs) {// 只实例化1次，避免重复耗费性能
            rankCoreCalcs = getSrcRankCoreCalcs(pluginNumber);
            context.getGlobalContext().setRankCoreCalcs(rankCoreCalcs);// 放到context中，防止通过context传递时，反复new扩展
        }
        for (ISrcCalculate rankCoreCalc : rankCoreCalcs) {
            rankCoreCalc.process(context);
        }
    }

    public static List<ISrcCalculate> getSrcRankCoreCalcs(String pluginNumber) {
        return ExtPluginFactory.getInstance().getExtPluginInstancesSingle(pluginNumber, null);
    }

    /**
     * The handlers run in list order, and isSucced is checked before each one, so once a handler
     * leaves the context unsuccessful, every remaining handler is skipped.
     */
    public static void autoCalcBizSscore(SrcCalcContext context) {
        List<ISrcCalculate> handlers = context.getGlobalContext().getRankAutoCalcBizScores();
        if (null == handlers) {// 只实例化1次，避免重复耗费性能
            handlers = ExtPluginFactory.getInstance().getExtPluginInstancesSingle(
                    SrcRankAutoCalcBizScore.class.getSimpleName(), SrcRankAutoCalcBizScore.class.getName());
            context.getGlobalContext().setRankAutoCalcBizScores(handlers);// 放到context中，防止通过context传递时，反复new扩展
        }
        for (ISrcCalculate handler : handlers) {
            if (context.isSucced()) {
                handler.process(context);
            }
        }
    }

    /**
     * Does no arithmetic itself; the cached handler computes the average from the score list and
     * the sum it is given.
     */
    public static BigDecimal calcAverageValue(SrcCalcContext context, List<BigDecimal> bizScoreList, BigDecimal sumValue) {
        SrcRanlCalcAverageValue handler = context.getGlobalContext().getRanlCalcAverageValue();
        if (null == handler) {// 只实例化1次，避免重复耗费性能
            handler = ExtPluginFactory.getInstance().getExtPluginInstanceSingle(SrcRanlCalcAverageValue.class.getSimpleName(),SrcRanlCalcAverageValue.class.getName());
            context.getGlobalContext().setRanlCalcAverageValue(handler);// 放到context中，防止通过context传递时，反复new扩展
        }
        return handler.calcAverageValue(context,bizScoreList,sumValue);
    }


    /**
     * Delegates to a cached handler, like calcAverageValue; the base value map and the ids are
     * passed through unchanged.
     */
    public static BigDecimal calcBidBaseScore(SrcCalcContext context,BigDecimal avgValue,Map<String, DynamicObject> baseValueMap
            ,long supplierId, long packageId,long purlistId,long purlistId0) {
        SrcRankCalcBidBaseScore handler = context.getGlobalContext().getRankCalcBidBaseScore();
        if (null == handler) {// 只实例化1次，避免重复耗费性能
            handler = ExtPluginFactory.getInstance().getExtPluginInstanceSingle(SrcRankCalcBidBaseScore.class.getSimpleName(),SrcRankCalcBidBaseScore.class.getName());
            context.getGlobalContext().setRankCalcBidBaseScore(handler);// 放到context中，防止通过context传递时，反复new扩展
        }
        return handler.calcBidBaseScore(context,avgValue,baseValueMap,supplierId,packageId,purlistId,purlistId0);
    }
}
