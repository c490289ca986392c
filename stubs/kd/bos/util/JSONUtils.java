// Stand-in for the host platform's JSON helpers, over fastjson.
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

public class JSONUtils {

    public static String toString(Object value) throws IOException {
        return JSON.toJSONString(value);
    }

    public static <T> T cast(String text, Class<T> type) throws IOException {
        return JSON.parseObject(text, type);
    }
}
