package kd.scm.src.common.calc.total;

import kd.scm.src.common.calc.ISrcCalculate;
import kd.sdk.annotation.SdkPublic;

/**
 * <p>
 * 总计计算，准备数据接口。
 	提供此接口实现，可决定哪些采购清单行数据参与计算。
 * </p>
 */
@SdkPublic
public interface ISrcTotalPrepare extends ISrcCalculate {

}
