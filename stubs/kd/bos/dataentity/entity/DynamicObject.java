// Stand-in for the host platform's data row: a row of a named type, read and written by property
// name. A dotted name walks through a referenced row, and through a bare id to the stored row it
// points at; a reference loaded from the store is filled from the stored row when one of its
// properties other than the id is first read. x_id is the id of the reference x: it reads as x.id,
// sets x when x is held, and else reads as x.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    private Object parent;

    /** True while this row is only a reference whose other values wait in the store. */
    private boolean reference;

    /** True for a flat query row, which is read by its selected names and never walked. */
    private boolean flat;

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType(null) : type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        set("id", pk);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean isReference() {
        return reference;
    }

    public void setReference(boolean reference) {
        this.reference = reference;
    }

    public void setFlat(boolean flat) {
        this.flat = flat;
    }

    /** The raw values by lower-case property name; the data service reads and copies them. */
    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public Object getPkValue() {
        Object pk = values.get("id");
        return pk == null ? Long.valueOf(0L) : pk;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(key(name));
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(int index) {
        List<IDataEntityProperty> properties = type.getProperties();
        return index < properties.size() ? get(properties.get(index).getName()) : null;
    }

    public Object get(String name) {
        if (values.containsKey(key(name)) || flat) {
            return values.get(key(name));
        }
        int dot = name.indexOf('.');
        if (dot < 0) {
            return getOwn(name);
        }
        Object head = getOwn(name.substring(0, dot));
        String rest = name.substring(dot + 1);
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(rest);
        }
        if ((head instanceof Number || head instanceof String) && "id".equalsIgnoreCase(rest)) {
            return head;
        }
        DynamicObject target = head == null ? null : DataStore.walk(type, name.substring(0, dot), head);
        return target == null ? null : target.get(rest);
    }

    private Object getOwn(String name) {
        String key = key(name);
        if (!values.containsKey(key) && reference && !"id".equals(key)) {
            DataStore.resolve(this);
        }
        if (values.containsKey(key)) {
            return values.get(key);
        }
        if (key.endsWith("_id") && key.length() > 3) {
            return get(name.substring(0, name.length() - 3) + ".id");
        }
        // A name that is not held, not found in the stored row and not an x_id reads as null in
        // this stub, whereas the platform throws ORMDesignException for a property the row's type
        // does not define.
        return null;
    }

    public void set(String name, Object value) {
        String key = key(name);
        // Setting x_id points the reference x at that id: a reference of x's type when x holds a
        // row, else the bare id.
        if (!flat && key.endsWith("_id") && key.length() > 3 && !(value instanceof DynamicObject)) {
            Object old = values.get(key.substring(0, key.length() - 3));
            Object target = value;
            if (old instanceof DynamicObject) {
                BigDecimal id = toDecimal(value);
                target = null;
                if (id != null && id.signum() != 0) {
                    DynamicObject reference = new DynamicObject(((DynamicObject) old).getDataEntityType(), id.longValue());
                    reference.setReference(true);
                    target = reference;
                }
            }
            set(name.substring(0, name.length() - 3), target);
            return;
        }
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        if (reference && !"id".equals(key(name))) {
            DataStore.resolve(this);
        }
        values.put(key(name), value);
        // Setting a name the type lacks adds it to the type in this stub, whereas the platform
        // throws ORMDesignException for an undefined property.
        type.registerProperty(name, value);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value.toString();
    }

    public long getLong(String name) {
        BigDecimal number = toDecimal(get(name));
        return number == null ? 0L : number.longValue();
    }

    public int getInt(String name) {
        BigDecimal number = toDecimal(get(name));
        return number == null ? 0 : number.intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal number = toDecimal(get(name));
        return number == null ? BigDecimal.ZERO : number;
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value == null ? "" : value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    public Date getDate(String name) {
        Object value = get(name);
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        for (String pattern : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(pattern).parse(text);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        BigDecimal id = toDecimal(value);
        if (id == null || id.signum() == 0) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        DynamicObject owner = dot < 0 ? this : getDynamicObject(name.substring(0, dot));
        DynamicObject target = owner == null ? null : DataStore.walk(owner.type, name.substring(dot + 1), value);
        return target != null ? target : new DynamicObject(null, id.longValue());
    }

    public DynamicObject getDynamicObject(int index) {
        List<IDataEntityProperty> properties = type.getProperties();
        return index < properties.size() ? getDynamicObject(properties.get(index).getName()) : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        if (name.indexOf('.') >= 0) {
            int dot = name.lastIndexOf('.');
            DynamicObject owner = getDynamicObject(name.substring(0, dot));
            return owner == null ? new DynamicObjectCollection() : owner.getDynamicObjectCollection(name.substring(dot + 1));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type.getEntryType(name), this);
        set(name, rows);
        return rows;
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) {
        return getDynamicObjectCollection(property.getName());
    }

    private static BigDecimal toDecimal(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof DynamicObject) {
            return toDecimal(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof Date) {
            return BigDecimal.valueOf(((Date) value).getTime());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
