// Stand-in for the host platform's row type. No schema: the type lists the properties that its
// rows have been given, and the entry types of the collections they hold.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.MulBasedataProp;


public class DynamicObjectType implements IDataEntityType {

    private final String name;

    private DynamicObjectType parent;

    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    private final Map<String, DynamicObjectType> entryTypes = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getExtendName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    protected void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public synchronized DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection list = new DataEntityPropertyCollection();
        list.addAll(properties.values());
        return list;
    }

    public synchronized DynamicProperty getProperty(String propertyName) {
        return properties.get(propertyName.toLowerCase(Locale.ROOT));
    }

    /** The property of that name on this type or, failing that, on one of its entry types. */
    @Override
    public synchronized IDataEntityProperty findProperty(String propertyName) {
        DynamicProperty property = getProperty(propertyName);
        if (property != null) {
            return property;
        }
        for (DynamicObjectType entryType : entryTypes.values()) {
            IDataEntityProperty found = entryType.findProperty(propertyName);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The type of the rows of the named collection, created on first use. */
    public synchronized DynamicObjectType getEntryType(String entryName) {
        String key = entryName.toLowerCase(Locale.ROOT);
        DynamicObjectType entryType = entryTypes.get(key);
        if (entryType == null) {
            entryType = this instanceof EntryType ? new SubEntryType(entryName) : new EntryType(entryName);
            entryType.setParent(this);
            entryTypes.put(key, entryType);
        }
        return entryType;
    }

    /** Whether rows of this type hold an entry of that name. */
    public synchronized boolean isEntry(String entryName) {
        return entryTypes.containsKey(entryName.toLowerCase(Locale.ROOT));
    }

    /** Records a property that a row of this type was given, typed by the value it holds. */
    public synchronized void registerProperty(String propertyName, Object value) {
        String key = propertyName.toLowerCase(Locale.ROOT);
        DynamicProperty property = properties.get(key);
        if (property == null || property.getClass() == DynamicProperty.class && value != null) {
            property = newProperty(propertyName, value);
            property.setParent(this);
            properties.put(key, property);
        }
        if ("fbasedataid".equals(key) && parent != null) {
            DynamicProperty owner = parent.properties.get(name.toLowerCase(Locale.ROOT));
            if (owner != null && !(owner instanceof MulBasedataProp)) {
                MulBasedataProp multi = new MulBasedataProp(owner.getName());
                multi.setParent(parent);
                parent.properties.put(name.toLowerCase(Locale.ROOT), multi);
            }
        }
    }

    private static DynamicProperty newProperty(String propertyName, Object value) {
        if (value instanceof DynamicObject) {
            BasedataProp property = new BasedataProp(propertyName);
            property.setComplexType(((DynamicObject) value).getDynamicObjectType());
            return property;
        }
        if (value instanceof Date) {
            return new DateTimeProp(propertyName);
        }
        if (value instanceof DynamicObjectCollection) {
            return new DynamicProperty(propertyName);
        }
        return new DynamicProperty(propertyName);
    }

    @Override
    public String toString() {
        return name;
    }

    /** The names of the collections its rows hold (entries and multi-value fields). */
    public synchronized List<String> getEntryNames() {
        return new ArrayList<>(entryTypes.keySet());
    }
}
