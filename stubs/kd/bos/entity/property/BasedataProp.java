// Stand-in for the host platform's field property kinds.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    public BasedataProp() {
    }

    public BasedataProp(String name) {
        super(name);
    }
}
