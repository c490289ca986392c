package kd.scm.src.common.score.scorerfilter;

import kd.scm.src.common.score.ISrcScore;
import kd.sdk.annotation.SdkPublic;

/**
 * 功能描述：过滤评审人的Hook
 * 
 */
@SdkPublic
public interface ISrcScorerFilter extends ISrcScore {
	
}
