package kd.scm.src.common.calc.rank;

import kd.scm.src.common.calc.ISrcCalculate;
import kd.sdk.annotation.SdkPublic;

/**
 * 寻源排名流程计算扩展点
 */
@SdkPublic
public interface ISrcRankProcess extends ISrcCalculate {
	
}
