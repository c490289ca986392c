package kd.scm.src.common.calc.ratio;

import kd.scm.src.common.calc.ISrcCalculate;
import kd.sdk.annotation.SdkPublic;

/**
 * @Description 定率计算核心
 */
@SdkPublic
public interface ISrcRatioProcess extends ISrcCalculate {

}
