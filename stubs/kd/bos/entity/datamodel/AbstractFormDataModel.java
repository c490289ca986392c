// Stand-in for the host platform's form data model: holds the page's row. An entry field is found
// in the entry whose rows were given it (or the only entry). An id set on a base-data field (a value
// or rows created in a batch) becomes the stored row it points at.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.DataStore;

public class AbstractFormDataModel implements IDataModel {

    private DynamicObject dataEntity;

    private final Map<String, Integer> currentRows = new HashMap<>();

    public AbstractFormDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * The includeEntry flag is ignored here and the held row comes back as it is, whereas the host
     * platform's model loads the entry rows into the returned row when the flag is true.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        DynamicObjectType type = dataEntity.getDynamicObjectType();
        return type instanceof MainEntityType ? (MainEntityType) type : DataStore.type(type.getName());
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        if (rowIndex < 0) {
            return getValue(key);
        }
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entryOf(key));
        return rowIndex < rows.size() ? rows.get(rowIndex).get(key) : null;
    }

    /**
     * No property-change event is raised here, unlike the host platform's model, whose setValue
     * notifies the page's plug-ins of the change.
     */
    @Override
    public void setValue(String key, Object value) {
        dataEntity.set(key, referenced(dataEntity.getDynamicObjectType(), key, value));
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        if (rowIndex < 0) {
            setValue(key, value);
            return;
        }
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entryOf(key));
        rows.get(rowIndex).set(key, referenced(rows.getDynamicObjectType(), key, value));
    }

    /** The entry whose rows hold the field: the one whose type lists it, else the only entry. */
    private String entryOf(String key) {
        String only = null;
        int count = 0;
        for (Map.Entry<String, Object> value : dataEntity.getValues().entrySet()) {
            if (value.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value.getValue();
                if (rows.getDynamicObjectType().getProperty(key) != null) {
                    return value.getKey();
                }
                only = value.getKey();
                count++;
            }
        }
        if (count == 1) {
            return only;
        }
        throw new IllegalArgumentException("no entry holds the field " + key);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    public DynamicObjectCollection getEntityEntity(String entryKey) {
        return getEntryEntity(entryKey);
    }

    /** The entry's row at that index. */
    public DynamicObject getEntryEntity(String entryKey, int rowIndex) {
        return getEntryRowEntity(entryKey, rowIndex);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[setter.getCount()];
        for (int i = 0; i < indexes.length; i++) {
            DynamicObject row = rows.addNew();
            for (Map.Entry<String, Object> value : setter.getRow(i).entrySet()) {
                row.set(value.getKey(), referenced(rows.getDynamicObjectType(), value.getKey(), value.getValue()));
            }
            indexes[i] = rows.size() - 1;
        }
        return indexes;
    }

    /** An id set on a base-data field becomes the stored row it points at, as the host loads it. */
    private static Object referenced(DynamicObjectType type, String field, Object value) {
        DynamicProperty property = type.getProperty(field);
        if (value instanceof Number && property instanceof BasedataProp) {
            DynamicObjectType target = ((BasedataProp) property).getComplexType();
            DynamicObject stored = target == null || target.getName() == null ? null
                    : DataStore.stored(target.getName(), value);
            if (stored != null) {
                return DataStore.copyOf(stored);
            }
        }
        return value;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public boolean isDataLoaded() {
        return dataEntity != null;
    }

    @Override
    public void beginInit() {
        // no events in the stand-in
    }

    @Override
    public void endInit() {
        // no events in the stand-in
    }
}
