// Stand-in for the shared sourcing module's vie step: one handler of a vie chain.
package kd.scm.pds.common.vie;

import java.io.Serializable;

public interface IPdsVieProcess extends Serializable {

    void process(PdsVieContext context);
}
