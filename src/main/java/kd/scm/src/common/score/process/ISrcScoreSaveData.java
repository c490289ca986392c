package kd.scm.src.common.score.process;

import kd.scm.src.common.score.ISrcScore;
import kd.sdk.annotation.SdkPublic;

/**
 * 保存数据
 */
@SdkPublic
public interface ISrcScoreSaveData extends ISrcScore {

}
