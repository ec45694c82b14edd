// Stand-in for the platform's data lock service: a lock is a row of bos_datamutex in the store, so a new
// run starts with none.
package kd.bos.mutex;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DataMutex {
    private static final String ENTITY = "bos_datamutex";

    public static DataMutex create() {
        return new DataMutex();
    }

    /** Takes the lock of the operation on the data; false when someone holds it already. */
    public boolean require(String dataObjId, String entityKey, String operationKey) {
        if (!Store.query(ENTITY, filter(dataObjId, entityKey, operationKey)).isEmpty()) {
            return false;
        }
        DynamicObject lock = new DynamicObject(kd.bos.host.Metadata.type(ENTITY));
        lock.set("dataobjid", dataObjId);
        lock.set("entitykey", entityKey);
        lock.set("operationkey", operationKey);
        Store.save(lock);
        return true;
    }

    /** Frees the lock; false when it was not held. */
    public boolean release(String dataObjId, String entityKey, String operationKey) {
        boolean held = false;
        for (DynamicObject lock : Store.query(ENTITY, filter(dataObjId, entityKey, operationKey))) {
            held |= Store.delete(ENTITY, lock.getPkValue());
        }
        return held;
    }

    private static QFilter filter(String dataObjId, String entityKey, String operationKey) {
        return new QFilter("dataobjid", "=", dataObjId).and(new QFilter("entitykey", "=", entityKey))
                .and(new QFilter("operationkey", "=", operationKey));
    }
}
