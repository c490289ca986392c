package kd.scm.src.common.calc.ratio;

import kd.scm.src.common.calc.ISrcCalculate;
import kd.sdk.annotation.SdkPublic;

/**
 * @Description 定率计算结果处理
 */
@SdkPublic
public interface ISrcRatioResult extends ISrcCalculate {

}
