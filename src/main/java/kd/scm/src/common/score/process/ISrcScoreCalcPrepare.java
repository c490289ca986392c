package kd.scm.src.common.score.process;

import kd.scm.src.common.score.ISrcScore;
import kd.sdk.annotation.SdkPublic;

/**
 * 评分计算前的数据准备
 */
@SdkPublic
public interface ISrcScoreCalcPrepare extends ISrcScore {

}
