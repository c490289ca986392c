// Stand-in for the host platform's row serializer: rows to JSON text and back. A reference to a
// stored row keeps its entity and id, and is read again from the store; entries are kept whole.
package kd.bos.servicehelper.util;

import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;

public class DynamicObjectSerializeUtil {

    private static final String REF = "@ref";

    private static final String DATE = "@date";

    public static String serialize(Object[] rows, DynamicObjectType type) {
        JSONArray array = new JSONArray();
        for (Object row : rows) {
            array.add(toJson((DynamicObject) row));
        }
        return array.toJSONString();
    }

    public static Object[] deserialize(String text, DynamicObjectType type) {
        JSONArray array = JSON.parseArray(text);
        Object[] rows = new Object[array.size()];
        for (int i = 0; i < rows.length; i++) {
            DynamicObject row = new DynamicObject(type);
            fill(row, array.getJSONObject(i));
            rows[i] = row;
        }
        return rows;
    }

    private static JSONObject toJson(DynamicObject row) {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> value : row.getValues().entrySet()) {
            json.put(value.getKey(), toJsonValue(value.getValue()));
        }
        return json;
    }

    private static Object toJsonValue(Object value) {
        if (value instanceof DynamicObjectCollection) {
            JSONArray array = new JSONArray();
            for (DynamicObject child : (DynamicObjectCollection) value) {
                array.add(toJson(child));
            }
            return array;
        }
        if (value instanceof DynamicObject) {
            DynamicObject target = (DynamicObject) value;
            String entity = target.getDataEntityType().getName();
            if (target.isReference() || entity != null && DataStore.stored(entity, target.getPkValue()) != null) {
                JSONObject ref = new JSONObject();
                ref.put(REF, entity);
                ref.put("id", target.getPkValue());
                return ref;
            }
            return toJson(target);
        }
        if (value instanceof Date) {
            JSONObject date = new JSONObject();
            date.put(DATE, ((Date) value).getTime());
            return date;
        }
        return value;
    }

    private static void fill(DynamicObject row, JSONObject json) {
        for (Map.Entry<String, Object> value : json.entrySet()) {
            Object one = value.getValue();
            if (one instanceof JSONArray) {
                DynamicObjectCollection rows = row.getDynamicObjectCollection(value.getKey());
                for (Object child : (JSONArray) one) {
                    fill(rows.addNew(), (JSONObject) child);
                }
            } else if (one instanceof JSONObject) {
                row.set(value.getKey(), fromJsonObject((JSONObject) one));
            } else if (one instanceof Integer) {
                row.set(value.getKey(), ((Integer) one).longValue());
            } else {
                row.set(value.getKey(), one);
            }
        }
    }

    private static Object fromJsonObject(JSONObject json) {
        if (json.containsKey(DATE)) {
            return new Date(json.getLongValue(DATE));
        }
        if (json.containsKey(REF)) {
            String entity = json.getString(REF);
            DynamicObject reference = new DynamicObject(entity == null ? null : DataStore.type(entity));
            reference.getValues().put("id", json.getLongValue("id"));
            reference.setReference(entity != null);
            return reference;
        }
        DynamicObject row = new DynamicObject(null);
        fill(row, json);
        return row;
    }
}
