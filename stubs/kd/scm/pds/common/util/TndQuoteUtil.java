// Stand-in for the shared sourcing module's quote-bill helpers.
package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TndQuoteUtil {

    /** Copies the head fields that the field maps (pds_fieldmapper) from the source's entity to the target's name. */
    public static void copyDynamicObjectValueByTarget(DynamicObject sourceObj, DynamicObject targetObj) {
        QFilter filter = new QFilter("sourceentity", "=", sourceObj.getDataEntityType().getName());
        filter.and("targetentity", "=", targetObj.getDataEntityType().getName());
        for (DynamicObject mapper : BusinessDataServiceHelper.load("pds_fieldmapper", "id", filter.toArray())) {
            for (DynamicObject row : mapper.getDynamicObjectCollection("entryentity")) {
                if (row.getString("targetfield").indexOf('.') < 0) {
                    targetObj.set(row.getString("targetfield"), sourceObj.get(row.getString("sourcefield")));
                }
            }
        }
    }
}
