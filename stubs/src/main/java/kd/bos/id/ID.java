// Stand-in for the platform's id helper: ids from the host's one sequence.
package kd.bos.id;

import kd.bos.db.DB;

public final class ID {
    private ID() {
    }

    public static long genLongId() {
        return DB.genGlobalLongId();
    }

    public static long[] genLongIds(int count) {
        return DB.genGlobalLongIds(count);
    }
}
