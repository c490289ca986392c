/*
 * Dynamic init step that sets the remaining time through PdsVieHelper.setRestOfTime only when the
 * context's bid status is not BIDDING; while bidding is running it does nothing.
 */
package kd.scm.src.common.vie;

import kd.scm.pds.common.enums.SrcVieStatusEnums;
import kd.scm.pds.common.vie.PdsVieContext;
import kd.scm.pds.common.vie.PdsVieHelper;

public class SrcVieInitRemainTime implements ISrcVieInitDynamic {

    @Override
    public void process(PdsVieContext intContext) {
        if(!intContext.getBidStatus().equals(SrcVieStatusEnums.BIDDING.getValue())) {
            PdsVieHelper.setRestOfTime(intContext);
        }
    }

}
