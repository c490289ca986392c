/*
 * Builds, saves and identifies platform rows for tests, and wraps one saved bill's id into the
 * entity event a job is given.
 */
package kd.scm.src.common;

import java.util.Collections;

import kd.bos.bec.model.EntityEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Rows for the tests: the host's part of storing what a job reads. */
public final class TestData {

    private TestData() {
    }

    /** A new row of the entity with the given name/value pairs. */
    public static DynamicObject row(String entity, Object... values) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        // values alternate name and value, with each name a String; an odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        return row;
    }

    /** Saves the row, which then holds its id. */
    public static DynamicObject save(DynamicObject row) {
        SaveServiceHelper.save(new DynamicObject[] {row});
        return row;
    }

    public static String key(DynamicObject row) {
        return row.getPkValue().toString();
    }

    public static EntityEvent event(String entity, String operation, DynamicObject bill) {
        // The event carries exactly one id, the bill's key, as its list.
        return new EntityEvent(entity, operation, Collections.singletonList(key(bill)), "[]");
    }
}
