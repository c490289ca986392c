package kd.scm.src.common.score.process;

import kd.scm.src.common.score.ISrcScore;
import kd.sdk.annotation.SdkPublic;

/**
 * 计算总得分
 */
@SdkPublic
public interface ISrcScoreCalcScore extends ISrcScore {

}
