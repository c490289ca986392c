// Stand-in for the host platform's JSON serialization helpers.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    public static <T> T fromJsonString(String text, Class<T> type) {
        return text == null ? null : JSON.parseObject(text, type);
    }
}
