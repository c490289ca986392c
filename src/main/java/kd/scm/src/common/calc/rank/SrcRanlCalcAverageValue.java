/*
 * Computes a trimmed mean of score values for ranking. When the scheme's supplier count is at
 * least 2 and there are more scores than that, it sorts the scores ascending and drops the same
 * number from the low end and the high end. The discard type decides that number. Otherwise it
 * divides the passed-in sum by the score count. The process hook is empty, so the work is done
 * only by calling calcAverageValue.
 */
package kd.scm.src.common.calc.rank;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.calc.SrcCalcContext;

/**
 * @Description 计算均值，下标从0开始，超过suppliernum后需要去掉一些值
 */
public class SrcRanlCalcAverageValue implements ISrcRankCoreCalc {

    private static final long serialVersionUID = 1L;


    /**
     * sumValue is used only on the untrimmed path; when trimming applies, the sum is rebuilt from
     * the kept scores.
     */
    public BigDecimal calcAverageValue(SrcCalcContext context, List<BigDecimal> bizScoreList,
            BigDecimal sumValue) {

        // 返回均值计算结果
        // 参与计算的得分个数
        int count = bizScoreList.size();
        // Returning early on an empty list avoids dividing by a zero count.
        if (count == 0) {
            return BigDecimal.ZERO;
        }
        // 供应商家数
        int supplierNum = context.getSchemeObj().getInt("suppliernum");
        // 舍数参数
        int supplierNum2 = context.getSchemeObj().getInt("suppliernum2");
        // 舍数类型   1：均分舍数   2：比例舍数   3：实数舍数
        String discardtype = PdsCommonUtils
                .object2String(context.getSchemeObj().get("discardtype"), "1");
        // 供应商家数>=2且得分个数大于供应商家数的情况，抛弃指定值
        if (supplierNum >= 2 && count > supplierNum) {
            int minValueNum = 0;
            switch (discardtype) {
                // 均分舍数,minValueNum-去掉的最小数，maxValueNum-去掉的最大数
                case "1":// :去掉最大去掉最小
                    // With supplierNum2 = 3 and count = 10, 3 are dropped at each end and 4 are
                    // kept. With supplierNum2 <= 0 and supplierNum = 3, the value is 10 / 3 - 1 =
                    // 2 per end.
                    minValueNum = supplierNum2 > 0 ? count / supplierNum2 : count / supplierNum - 1;
                    break;
                case "2":// 比例舍数
                    // supplierNum2 is a percentage and integer division truncates: count 10 at 25
                    // gives 250 / 100 = 2 per end.
                    minValueNum = (count * supplierNum2) / 100;
                    break;
                case "3":// 实数舍数
                    minValueNum = supplierNum2;
                    break;
                // An unknown discard type leaves minValueNum at 0, so nothing is dropped but the
                // sum is still recomputed.
                default:
                    break;
            }
            int maxValueNum = minValueNum;
            // 升序排序
            List<BigDecimal> sortList =
                    bizScoreList.stream().sorted().collect(Collectors.toList());

            sumValue = BigDecimal.ZERO;
            count = 0;
            for (int i = 0; i < sortList.size(); i++) {
                // 跳过最小的minValueNum个值和最大的maxValueNum个值
                if (i >= minValueNum && i < sortList.size() - maxValueNum) {
                    sumValue = sumValue.add(sortList.get(i));
                    count += 1;
                }
            }
            if (count > 0) {
                // divide(divisor, 6) passes 6 as a rounding mode (half-even), so the result keeps
                // the scale of the sum rather than six decimals.
                return sumValue.divide(BigDecimal.valueOf(count), 6);
            } else {
                return BigDecimal.ZERO;
            }
        } else {
            // 不需要舍去，直接取均值
            return sumValue.divide(BigDecimal.valueOf(count), 6);
        }
    }

    @Override
    public void process(SrcCalcContext context) {
    }

}
