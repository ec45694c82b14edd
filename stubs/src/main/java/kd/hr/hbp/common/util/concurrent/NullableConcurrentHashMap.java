// Stand-in for the HR module's concurrent map that also takes null keys and values (the stand-in runs on one thread).
package kd.hr.hbp.common.util.concurrent;

import java.util.HashMap;

public class NullableConcurrentHashMap<K, V> extends HashMap<K, V> {
    private static final long serialVersionUID = 1L;

    public NullableConcurrentHashMap(int initialCapacity) {
        super(initialCapacity);
    }
}
