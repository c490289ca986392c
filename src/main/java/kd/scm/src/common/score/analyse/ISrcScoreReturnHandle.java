package kd.scm.src.common.score.analyse;

import kd.scm.src.common.score.ISrcScore;
import kd.sdk.annotation.SdkPublic;

/**
 * @description 评标评分统计结果详情页-退回重评接口
 */
@SdkPublic
public interface ISrcScoreReturnHandle extends ISrcScore {}
