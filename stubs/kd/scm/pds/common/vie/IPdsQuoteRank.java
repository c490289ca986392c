// Stand-in for the shared sourcing module's quote ranking: loads the quotes, then ranks them.
package kd.scm.pds.common.vie;

import java.io.Serializable;

public interface IPdsQuoteRank extends Serializable {

    IPdsQuoteRank getData(PdsVieContext context);

    void rankData(PdsVieContext context);
}
