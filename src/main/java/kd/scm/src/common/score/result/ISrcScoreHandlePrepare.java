package kd.scm.src.common.score.result;

import kd.scm.src.common.score.ISrcScore;
import kd.sdk.annotation.SdkPublic;

/**
 * 功能描述：开始打分生成分数结果的预处理
 * 
 */
@SdkPublic
public interface ISrcScoreHandlePrepare extends ISrcScore {

}
