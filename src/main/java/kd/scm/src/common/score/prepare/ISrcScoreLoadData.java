/*
 * Marker interface adding no members to ISrcScore; SrcScoreLoadData implements it.
 */
package kd.scm.src.common.score.prepare;

import kd.scm.src.common.score.ISrcScore;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface ISrcScoreLoadData extends ISrcScore {

}
