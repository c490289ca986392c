// Stand-in for the shared sourcing module's check before a vie is finished: clears the context's
// verify flag to stop it.
package kd.scm.pds.common.vie;

import java.io.Serializable;

public interface IPdsFinishVerify extends Serializable {

    void verifyData(PdsVieContext context);
}
