// Stand-in for the host platform's delete service: removes stored rows by filter or by id.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QueryEngine;

public class DeleteServiceHelper {

    /** Deletes the rows that match and returns how many went. */
    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject row : QueryEngine.load(entityName, filters, null, 0)) {
            if (DataStore.delete(entityName, row.getPkValue())) {
                count++;
            }
        }
        return count;
    }

    public static int delete(String entityName, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            if (DataStore.delete(entityName, pk)) {
                count++;
            }
        }
        return count;
    }
}
