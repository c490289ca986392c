package kd.scm.src.common.score.result;

import kd.scm.src.common.score.ISrcScore;
import kd.sdk.annotation.SdkPublic;

/**
 * 功能描述：评分提交Hook
 * 
 */
@SdkPublic
public interface ISrcScoreCommitScore extends ISrcScore {
	
}
