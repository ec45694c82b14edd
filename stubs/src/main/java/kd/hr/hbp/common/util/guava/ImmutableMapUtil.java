// Stand-in for the HR module's immutable-map helper: a read-only map of key/value pairs in order.
package kd.hr.hbp.common.util.guava;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ImmutableMapUtil {
    private ImmutableMapUtil() {
    }

    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> of(K k1, V v1, K k2, V v2, K k3, V v3, K k4, V v4) {
        Map<K, V> map = new LinkedHashMap<>();
        Object[] kv = {k1, v1, k2, v2, k3, v3, k4, v4};
        for (int i = 0; i < kv.length; i += 2) {
            map.put((K) kv[i], (V) kv[i + 1]);
        }
        return Collections.unmodifiableMap(map);
    }
}
