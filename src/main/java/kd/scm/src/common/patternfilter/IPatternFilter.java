/*
 * Marker type that binds the pattern filter plugins to PatternFilterContext.
 */
package kd.scm.src.common.patternfilter;

import kd.scm.pds.common.extfilter.IExtFilterPlugin;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface IPatternFilter extends IExtFilterPlugin<PatternFilterContext>{

}
