// Stand-in for the platform's data lock service: a lock is a row of bos_datamutex in the store (the data, its
// entity, the operation and the user holding it), so a new run starts with none.
package kd.bos.mutex;

import kd.bos.context.RequestContext;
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
        lock.set("userid", RequestContext.get().getCurrUserId());
        Store.save(lock);
        return true;
    }

    /** Frees the current user's lock; false when he did not hold it. */
    public boolean release(String dataObjId, String entityKey, String operationKey) {
        boolean held = false;
        QFilter own = new QFilter("userid", "=", RequestContext.get().getCurrUserId());
        for (DynamicObject lock : Store.query(ENTITY, filter(dataObjId, entityKey, operationKey), own)) {
            held |= Store.delete(ENTITY, lock.getPkValue());
        }
        return held;
    }

    private static QFilter filter(String dataObjId, String entityKey, String operationKey) {
        return new QFilter("dataobjid", "=", DynamicObject.toLong(dataObjId)).and(new QFilter("entitykey", "=", entityKey))
                .and(new QFilter("operationkey", "=", operationKey));
    }
}
