// Stand-in for the host platform's property of a dynamic entity type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Reads and writes go by name through the row's get and set, so getValue matches getValueFast and
 * setValue matches setValueFast; the empty constructor leaves name null.
 */
public class DynamicProperty implements IDataEntityProperty {

    private String name;

    private LocaleString displayName;

    private IDataEntityType parent;

    public DynamicProperty() {
    }

    public DynamicProperty(String name) {
        this.name = name;
        this.displayName = new LocaleString(name);
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public Object getValueFast(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    public Object getValue(Object dataEntity) {
        return getValueFast(dataEntity);
    }

    @Override
    public void setValueFast(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }

    public void setValue(Object dataEntity, Object value) {
        setValueFast(dataEntity, value);
    }
}
