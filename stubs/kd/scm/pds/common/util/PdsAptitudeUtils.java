// Stand-in for the shared sourcing module's aptitude helpers.
package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PdsAptitudeUtils {

    /**
     * Whether the bill has opened rows of that kind (openType: isaptopen, istecopen...), in the
     * supplier open records when the flow opens by supplier, else in the package open records.
     */
    public static boolean isOpenApt(DynamicObject billObj, String openType) {
        QFilter filter = new QFilter("billid", "=", PdsCommonUtils.object2Long(billObj.getPkValue()));
        filter.and(openType, "=", "1");
        String entity = PdsCommonUtils.isOpenBySupplier(billObj) ? "src_supplieropen" : "src_bidopenpackage";
        return QueryServiceHelper.exists(entity, filter.toArray());
    }
}
