/*
 * Prepares the calc context before scoring: it reads the project's management type, recomputes the
 * technical, business and other ratios on the bid-open config when the compare config's three
 * ratios do not add up to 100, builds an ordered map from bill or package id to scoring scheme id,
 * and derives the current package scheme id from that map. It then loads the ordering-ratio
 * parameter list, falls back to the compare config's scheme object, and copies two flow-config
 * extension parameters into the context. The steps in process must keep their order, since each
 * later step reads what an earlier one stored on the context.
 */
package kd.scm.src.common.calc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 初始化评审方案的数据封装
 *
 */
public class SrcCalcInitPkgScheme implements ISrcCalculate {

    private static final long serialVersionUID = 1L;

    /**
     * resetBaseTypeRatio is what puts the compare config on the context, so it must come before
     * getPackageSchemeMap, which reads that config; setPackageScheme in turn reads the scheme map
     * that getPackageSchemeMap stores.
     */
    @Override
    public void process(SrcCalcContext context) {
        // 获取管理类型
        context.setManageType(context.getProjectObj().getString("managetype"));

        // 获取商务技术比例
        resetBaseTypeRatio(context);

        // 查询组件封装
        getPackageSchemeMap(context);

        // 获取评分方案
        setPackageScheme(context);

        // 获取比例参数设置
        String ratioResults = (String) ParamUtil.getParamObj("0DUM2+6E41IA", "orderratio");
        // An empty parameter defaults to the single entry "1".
        if (StringUtils.isEmpty(ratioResults)) {
            ratioResults = "1";
        }
        // Splits on commas and drops empty pieces, so "1,,2" gives ["1", "2"] and a trailing comma
        // adds nothing.
        List<String> ratioResultSet = Arrays.stream(ratioResults.split(",")).filter(StringUtils::isNotEmpty)
                .collect(Collectors.toList());
        context.setRatioResultSet(ratioResultSet);

        // 未设置评审方案时，取比价设置中的评审方案
        if (null == context.getSchemeObj() && null != context.getCompareCfgObj()) {
            Object schemeObj = context.getCompareCfgObj().get("scheme");
            // Only a loaded object is taken over; any other stored value leaves the scheme unset.
            if (schemeObj instanceof DynamicObject) {
                context.setSchemeObj((DynamicObject) schemeObj);
            }
        }
        long projectId = SrmCommonUtil.getPkValue(context.getProjectObj());
        long sourceFlowId = SrmCommonUtil.getPkValue(context.getProjectObj().getDynamicObject("srctype"));
        // The flow configuration is looked up by the project's source type id, and "1" is used
        // when the extension parameter yields nothing.
        String presentRankType = PdsCommonUtils.object2String(ExtParameterUtils
                .getExtParameterValueById("pds_flowconfig", sourceFlowId, "presentRankType", "1", projectId), "1");
        context.setPresentRankType(presentRankType);
        // Defaults to "0", read as false; the result is also put in the custom map under
        // isAllowZeroPrice for later steps.
        boolean isAllowZeroPrice = PdsCommonUtils.object2Boolean(ExtParameterUtils
                .getExtParameterValueById("pds_flowconfig", sourceFlowId, "isAllowZeroPrice", "0", projectId));
        context.getCustomMap().put("isAllowZeroPrice", isAllowZeroPrice);
        if (isAllowZeroPrice && null == context.getPresentRankType()) {
            context.setPresentRankType("2");
        }
    }

    /**
     * 重置下商务技术的比值
     * <p>
     * 如果差别比较大，说明那个地方数据有问题，且重置比值的时候，都按着总分100算。
     *
     * @param context
     */
    protected void resetBaseTypeRatio(SrcCalcContext context) {
        // The compare config is loaded by the bill id and stored on the context whether or not the
        // ratios are rewritten below.
        DynamicObject compareCfgObj = BusinessDataServiceHelper.loadSingle(context.getBillId(),
                "src_compare_config");
        context.setCompareCfgObj(compareCfgObj);
        context.setByProject(compareCfgObj.getBoolean("isbyproject"));
        BigDecimal ratio_tec = compareCfgObj.getBigDecimal("ratio_tec");
        BigDecimal ratio_biz = compareCfgObj.getBigDecimal("ratio_biz");
        BigDecimal ratio_oth = compareCfgObj.getBigDecimal("ratio_oth");
        // compareTo ignores scale, so 100 and 100.00 both count as balanced and nothing is
        // recalculated or saved.
        if (ratio_tec.add(ratio_biz).add(ratio_oth).compareTo(BigDecimal.TEN.multiply(BigDecimal.TEN)) == 0) {
            return;
        }
        // 开标设置
        DynamicObject bidOpenCfgObj = BusinessDataServiceHelper.loadSingle(context.getBillId(),
                "src_bidopen_config");
        DynamicObjectCollection rows = bidOpenCfgObj.getDynamicObjectCollection("entryentity");
        // With no bid-open entries there is nothing to weight, so the existing ratios stay as they
        // are.
        if (rows.size() == 0) {
            return;
        }
        String scoremethod = bidOpenCfgObj.getString("scoremethod");
        // Keys "1", "2" and "3" are the index base types whose totals end up in ratio_tec,
        // ratio_biz and ratio_oth respectively.
        Map<String, BigDecimal> basetypeMap = new HashMap<>(4);
        // 用于记录不同基础类型的总分
        basetypeMap.put("1", BigDecimal.ZERO);
        basetypeMap.put("2", BigDecimal.ZERO);
        basetypeMap.put("3", BigDecimal.ZERO);
        // 缓存评分设置，方便再次获取
        Map<Long, DynamicObject> schemeMap = new HashMap<>(4);
        BigDecimal sumWeight = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            // 权重占比
            BigDecimal weight = row.getBigDecimal("weight").divide(BigDecimal.TEN.multiply(BigDecimal.TEN));
            // The weight is summed even for rows without a scheme, so such rows still dilute the
            // final ratios.
            sumWeight = sumWeight.add(weight);
            long schemeId = row.getLong("scheme.id");
            DynamicObject schemeObj = schemeMap.get(schemeId);
            // A zero scheme id skips the load, and the row is then passed over below.
            if (null == schemeObj && schemeId > 0) {
                schemeObj = BusinessDataServiceHelper.loadSingle(schemeId, "src_scheme");
                schemeMap.put(schemeId, schemeObj);
            }
            if (null == schemeObj) {
                continue;
            }
            // 遍历子分录
            DynamicObjectCollection indexRows = schemeObj.getDynamicObjectCollection("entryentity");
            // Groups the scheme's index rows by their index type's base type so each group's
            // scores can be summed.
            Map<String, List<DynamicObject>> entryMap = indexRows.stream()
                    .collect(Collectors.groupingBy(e -> e.getString("indextype.basetype")));
            for (Map.Entry<String, List<DynamicObject>> entry : entryMap.entrySet()) {
                BigDecimal sumScore = BigDecimal.ZERO;
                for (DynamicObject obj : entry.getValue()) {
                    sumScore = sumScore.add(obj.getBigDecimal("score"));
                }
                // With score method "3" each scheme's sum is added unweighted; otherwise it is
                // scaled by the row weight. Example: rows weighted 60 and 40 whose schemes give
                // technical sums 70 and 50 add up to 70 × 0.6 + 50 × 0.4 = 62.
                if ("3".equals(scoremethod)) {
                    // 系数的不用考虑权重
                    basetypeMap.put(entry.getKey(), basetypeMap.get(entry.getKey()).add(sumScore));
                } else {
                    basetypeMap.put(entry.getKey(), basetypeMap.get(entry.getKey()).add(sumScore.multiply(weight)));
                }
            }
        }
        // A zero weight sum is replaced by 1 so the divisions below keep the summed totals as they
        // are instead of dividing by zero.
        if (sumWeight.compareTo(BigDecimal.ZERO) == 0) {
            sumWeight = BigDecimal.ONE;
        }
        // Each total is divided by the weight sum at 6 decimal places; in the example above the
        // weights sum to 1.0, so ratio_tec becomes 62.000000.
        bidOpenCfgObj.set("ratio_tec",
                basetypeMap.get("1").divide(sumWeight, 6, RoundingMode.HALF_DOWN));
        bidOpenCfgObj.set("ratio_biz",
                basetypeMap.get("2").divide(sumWeight, 6, RoundingMode.HALF_DOWN));
        bidOpenCfgObj.set("ratio_oth",
                basetypeMap.get("3").divide(sumWeight, 6, RoundingMode.HALF_DOWN));
        PdsCommonUtils.saveDynamicObjects(bidOpenCfgObj);

        // 再次加载下
        compareCfgObj = BusinessDataServiceHelper.loadSingle(context.getBillId(), "src_compare_config");
        context.setCompareCfgObj(compareCfgObj);
    }

    /**
     * 获取组件对应的评分方案设置
     *
     * @param context
     */
    protected void getPackageSchemeMap(SrcCalcContext context) {
        // Insertion order matters because setPackageScheme derives the current scheme from this
        // map's order.
        Map<String, Long> schemeMap = new LinkedHashMap<>(1);
        if (!context.getCompareCfgObj().getBoolean("ispkgscheme")) {
            long schemeId = SrmCommonUtil.getPkValue(context.getCompareCfgObj().getDynamicObject("scheme"));
            // Without a scheme on the compare config, a fixed scheme id is used, written into the
            // config and saved, so a later run finds it there.
            if (schemeId > 0) {
                schemeMap.put(String.valueOf(context.getBillId()), schemeId);
            } else {
                schemeMap.put(String.valueOf(context.getBillId()), 898542570521543680L);
                context.getCompareCfgObj().set("scheme", 898542570521543680L);
                SaveServiceHelper.save(new DynamicObject[]{context.getCompareCfgObj()});
            }
        } else {
            // 需要查询组件对应的评分方案设置
            DynamicObjectCollection rows = context.getCompareCfgObj().getDynamicObjectCollection("entryentity");
            // One entry per compare-config row, keyed by package id; a repeated package id keeps
            // its first position but takes the later row's scheme id.
            for (DynamicObject row : rows) {
                schemeMap.put(row.getString("package.id"), row.getLong("pkgscheme.id"));
            }
        }
        context.setSchemeMap(schemeMap);
    }

    /**
     * 设置组件的评分方案。
     * <p>
     * 若是项目，则取第一个组件
     * 若是组件，則取当前组件
     *
     * @param context
     */
    protected void setPackageScheme(SrcCalcContext context) {
        // With the map built above, the first entry is either the single bill-id entry or the
        // first compare-config row.
        context.setPkgSchemeId(SrcCalcHelper.getFirstValue(context.getSchemeMap()));
    }

}
