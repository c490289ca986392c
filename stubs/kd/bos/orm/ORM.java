// Stand-in for the host platform's ORM: ids from the store's one sequence.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return DataStore.newId();
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DataStore.newId();
        }
        return ids;
    }

    /** Gives the row an id when it has none. */
    public void setPrimaryKey(DynamicObject row) {
        if (row.getLong("id") == 0L) {
            row.set("id", DataStore.newId());
        }
    }
}
