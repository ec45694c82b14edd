// Stand-in for the platform's JSON serialization helper (backed by fastjson); Base64 values carry the JSON form.
package kd.bos.dataentity.serialization;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Host;

public final class SerializationUtils {

    private SerializationUtils() {
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    /** The value (a row, a map, a list...) in the JSON form pages exchange, Base64-encoded. */
    public static String serializeToBase64(Object value) {
        return Base64.getEncoder().encodeToString(JSON.toJSONString(Host.toJson(value)).getBytes(StandardCharsets.UTF_8));
    }

    /** The value back from serializeToBase64, in its JSON form (rows and maps as JSON objects); null for null. */
    public static Object deSerializeFromBase64(String text) {
        return text == null ? null : JSON.parse(new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8));
    }
}
