// Stand-in for the host platform's save service: stores copies of the rows, giving new rows ids.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class SaveServiceHelper {

    /** Saves the rows and returns them, now with their ids. */
    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject row : dataEntities) {
            DataStore.save(row);
        }
        return dataEntities;
    }

    public static Object[] update(DynamicObject[] dataEntities) {
        return save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        DataStore.save(dataEntity);
    }
}
