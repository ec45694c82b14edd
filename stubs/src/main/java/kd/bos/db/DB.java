// Stand-in for the platform's database access: only the global id sequence, which starts above 2^31.
package kd.bos.db;

import java.util.concurrent.atomic.AtomicLong;

public final class DB {
    private static final AtomicLong SEQUENCE = new AtomicLong(1L << 31);

    private DB() {
    }

    public static long genGlobalLongId() {
        return SEQUENCE.incrementAndGet();
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genGlobalLongId();
        }
        return ids;
    }
}
