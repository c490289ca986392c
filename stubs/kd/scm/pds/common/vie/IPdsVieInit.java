// Stand-in for the shared sourcing module's vie hall initialisation step.
package kd.scm.pds.common.vie;

import java.io.Serializable;

public interface IPdsVieInit extends Serializable {

    void process(PdsVieContext context);
}
