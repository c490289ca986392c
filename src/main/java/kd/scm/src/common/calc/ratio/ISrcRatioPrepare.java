package kd.scm.src.common.calc.ratio;

import kd.scm.src.common.calc.ISrcCalculate;
import kd.sdk.annotation.SdkPublic;

/**
 * @Description 定率准备数据
 */
@SdkPublic
public interface ISrcRatioPrepare extends ISrcCalculate {

}
