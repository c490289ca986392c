package kd.scm.src.common.calc.rank;

import kd.scm.src.common.calc.ISrcCalculate;
import kd.sdk.annotation.SdkPublic;

/**
 * 寻源排名初始化扩展点接口
 */
@SdkPublic
public interface ISrcRankInit extends ISrcCalculate {
	
}
