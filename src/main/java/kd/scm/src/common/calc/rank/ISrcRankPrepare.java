package kd.scm.src.common.calc.rank;

import kd.scm.src.common.calc.ISrcCalculate;
import kd.sdk.annotation.SdkPublic;

/**
 * 寻源排名数据准备扩展点
 */
@SdkPublic
public interface ISrcRankPrepare extends ISrcCalculate {
	
}
