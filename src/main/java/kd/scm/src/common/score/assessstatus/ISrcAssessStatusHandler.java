/*
 * Declares an extension-plugin contract whose single method, process, receives a
 * SrcAssessStatusContext to act on.
 */
package kd.scm.src.common.score.assessstatus;

import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface ISrcAssessStatusHandler extends IExtendPlugin{

    /**
     * 处理函数
     * @param assessStatusContext：上下文参数
     */
    public void process(SrcAssessStatusContext assessStatusContext);

}
