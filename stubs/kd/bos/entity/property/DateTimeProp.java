// Stand-in for the host platform's field property kinds.
package kd.bos.entity.property;

import java.text.SimpleDateFormat;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateTimeProp extends DynamicProperty {

    public DateTimeProp() {
    }

    public DateTimeProp(String name) {
        super(name);
    }

    /** The format the field shows its values in. */
    public SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }
}
