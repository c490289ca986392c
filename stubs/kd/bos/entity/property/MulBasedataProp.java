// Stand-in for the host platform's field property kinds.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {

    public MulBasedataProp() {
    }

    public MulBasedataProp(String name) {
        super(name);
    }
}
