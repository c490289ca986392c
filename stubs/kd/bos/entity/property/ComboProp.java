// Stand-in for the host platform's field property kinds.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {

    public ComboProp() {
    }

    public ComboProp(String name) {
        super(name);
    }

    /** The name of the item with that value; the stand-in's fields carry no items, so null. */
    public String getItemByName(String value) {
        return null;
    }
}
