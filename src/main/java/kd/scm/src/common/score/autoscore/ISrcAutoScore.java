package kd.scm.src.common.score.autoscore;

import kd.scm.src.common.score.ISrcScore;
import kd.sdk.annotation.SdkPublic;

/**
 * 自动评分插件接口
 *
 */
@SdkPublic
public interface ISrcAutoScore extends ISrcScore {

}
