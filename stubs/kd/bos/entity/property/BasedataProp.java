// Stand-in for the host platform's field property kinds.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    /** The type of the rows the field points at, when a row was given one. */
    private DynamicObjectType complexType;

    public BasedataProp() {
    }

    public BasedataProp(String name) {
        super(name);
    }

    public DynamicObjectType getComplexType() {
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }
}
