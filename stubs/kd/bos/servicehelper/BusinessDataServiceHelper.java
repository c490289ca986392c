// Stand-in for the host platform's data service (loading whole rows): only what this project calls.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QueryEngine;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(DataStore.type(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    /**
     * The selectProperties argument is ignored here, so whole copies of the matching rows come
     * back, whereas the platform loads only the listed properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return QueryEngine.load(entityName, filters, orderBy, 0).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
                                       int top) {
        return QueryEngine.load(entityName, filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    /** The stored rows with these ids, in the order given; missing ids are skipped. */
    public static DynamicObject[] load(Object[] pks, IDataEntityType type) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject stored = DataStore.stored(type.getName(), pk);
            if (stored != null) {
                rows.add(DataStore.copyOf(stored));
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, String entityName) {
        return load(pks, DataStore.type(entityName));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject stored = DataStore.stored(entityName, pk);
        return stored == null ? null : DataStore.copyOf(stored);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(Object pk, IDataEntityType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = QueryEngine.load(entityName, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * No cache is kept: each call reads the store again and ignores selectProperties, unlike the
     * platform, which serves these rows through its cache.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
                                                           QFilter[] filters) {
        return QueryEngine.loadMap(entityName, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return QueryEngine.loadMap(entityName, filters);
    }

    /** Referenced rows are filled from the store when they are read, so nothing is loaded here. */
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
        // references resolve on first read
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }
}
