// Stand-in for the host platform's field property kinds.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {

    public ComboProp() {
    }

    public ComboProp(String name) {
        super(name);
    }
}
