// Stand-in for the shared sourcing module's flow (pds_flowconfig) helpers.
package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SrcTypeUtil {

    public static DynamicObject getSrcTypeObjById(Object flowId) {
        return BusinessDataServiceHelper.loadSingle(flowId, "pds_flowconfig");
    }
}
