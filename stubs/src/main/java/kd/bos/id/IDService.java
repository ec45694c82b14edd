// Stand-in for the platform's id service: hands out ids from the host's one sequence.
package kd.bos.id;

import kd.bos.db.DB;

public final class IDService {
    private static final IDService INSTANCE = new IDService();

    public static IDService get() {
        return INSTANCE;
    }

    public long genLongId() {
        return DB.genGlobalLongId();
    }

    public long[] genLongIds(int count) {
        return DB.genGlobalLongIds(count);
    }
}
