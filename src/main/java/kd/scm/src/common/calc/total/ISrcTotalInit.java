package kd.scm.src.common.calc.total;

import kd.scm.src.common.calc.ISrcCalculate;
import kd.sdk.annotation.SdkPublic;

/**
 * <p>
 * 总计计算初始化接口。
 * </p>
 */
@SdkPublic
public interface ISrcTotalInit extends ISrcCalculate {

}
