// Stand-in for the shared supplier-management module's ORM helper.
package kd.scm.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class ORMUtil {

    /** Gives a new row its id before it is saved. */
    public static void setPrimaryKey(DynamicObject row) {
        ORM.create().setPrimaryKey(row);
    }
}
