// Stand-in for the shared sourcing module's hall refresh: loads, ranks, then shows the ranks.
package kd.scm.pds.common.vie;

import java.io.Serializable;

public interface IPdsQuoteRefresh extends Serializable {

    IPdsQuoteRefresh getData(PdsVieContext context);

    IPdsQuoteRefresh handleData(PdsVieContext context);

    void refreshData(PdsVieContext context);
}
