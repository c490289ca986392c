/*
 * Marker type that groups score verification steps; it declares nothing beyond what ISrcScore
 * already requires.
 */
package kd.scm.src.common.score.verify;

import kd.scm.src.common.score.ISrcScore;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface ISrcScoreVerifyData extends ISrcScore {

}
