// Stand-in for the shared sourcing module's question handler: one step of a question or reply page,
// registered in pds_extplugin under the step's number and run by PdsQuestionFacade.
package kd.scm.pds.common.question;

import kd.scm.pds.common.extplugin.IExtendPlugin;

public interface IPdsQuestionHandler extends IExtendPlugin {

    void process(PdsQuestionContext context);
}
