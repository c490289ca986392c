// Stand-in for the shared sourcing module's vie countdown step: run on each refresh or at zero.
package kd.scm.pds.common.vie;

import java.io.Serializable;

public interface IPdsVieCountDown extends Serializable {

    void process(PdsVieContext context);
}
