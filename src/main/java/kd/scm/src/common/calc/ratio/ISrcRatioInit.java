package kd.scm.src.common.calc.ratio;

import kd.scm.src.common.calc.ISrcCalculate;
import kd.sdk.annotation.SdkPublic;

/**
 * @Description 定率初始化
 */
@SdkPublic
public interface ISrcRatioInit extends ISrcCalculate {

}
