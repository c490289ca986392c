package kd.scm.src.common.calc.rank;

import kd.scm.src.common.calc.ISrcCalculate;
import kd.sdk.annotation.SdkPublic;

/**
 * 寻源排名核心计算扩展点接口
 */
@SdkPublic
public interface ISrcRankCoreCalc extends ISrcCalculate {
    
}
