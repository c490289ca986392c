/*
 * Works out a base value for one supplier, package and purchase list. A positive value stored for
 * that combination wins; otherwise the given average is adjusted by two scheme percentages.
 * process is empty, so the value is produced only through direct calls to calcBidBaseScore.
 */
package kd.scm.src.common.calc.rank;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.src.common.calc.SrcCalcContext;

/**
 * 排名基础分表
 */
public class SrcRankCalcBidBaseScore implements ISrcRankCoreCalc {
    private static final long serialVersionUID = 1L;

    /**
     * 算基础分表
     */
    public BigDecimal calcBidBaseScore(SrcCalcContext context, BigDecimal avgValue, Map<String, DynamicObject> baseValueMap,
            long supplierId, long packageId, long purlistId, long purlistIdExtra) {
        if (null != baseValueMap) {
            // The map key joins the ids with |, for example "11|22|33". Only a stored basevalue
            // above zero is used; zero or negative values fall through to the average.
            String key = String.valueOf(supplierId) + '|' + String.valueOf(packageId) + '|' + String.valueOf(purlistId);
            DynamicObject obj = baseValueMap.get(key);
            if (null != obj && obj.getBigDecimal("basevalue").compareTo(BigDecimal.ZERO) > 0) {
                return obj.getBigDecimal("basevalue");
            }
        }
        // Both ratios are percentages and are applied only when positive. For example, an average
        // of 200 with ratio2 of 80 becomes 160, and adding a base value of 100 at ratio3 of 20
        // gives 180.
        BigDecimal basescoreratio2 = context.getSchemeObj().getBigDecimal("basescoreratio2");
        if (basescoreratio2.compareTo(BigDecimal.ZERO) > 0) {
            avgValue = avgValue.multiply(basescoreratio2).divide(BigDecimal.TEN).divide(BigDecimal.TEN);
        }
        BigDecimal basescoreratio3 = context.getSchemeObj().getBigDecimal("basescoreratio3");
        if (basescoreratio3.compareTo(BigDecimal.ZERO) > 0) {
            avgValue = avgValue.add(context.getBaseValue().multiply(basescoreratio3).divide(BigDecimal.TEN).divide(BigDecimal.TEN));
        }
        return avgValue;
    }

    @Override
    public void process(SrcCalcContext context) {

    }

}
