package kd.scm.src.common.score.prepare;

import kd.scm.src.common.score.ISrcScore;
import kd.sdk.annotation.SdkPublic;

/**
 * 查询打分数据
 */
@SdkPublic
public interface ISrcScoreQueryData extends ISrcScore {

}
