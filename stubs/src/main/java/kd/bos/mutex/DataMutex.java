// Stand-in for the platform's data lock service: a lock is a bos_datamutex row in the store, held by the user
// who took it, so a new run starts with none.
package kd.bos.mutex;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class DataMutex {
    private static final String ENTITY = "bos_datamutex";

    public static DataMutex create() {
        return new DataMutex();
    }

    /** Takes the lock of the operation on the data for the current user; false when anyone holds it already. */
    public boolean require(String dataObjId, String entityKey, String operationKey) {
        if (!Store.query(ENTITY, filter(dataObjId, entityKey, operationKey)).isEmpty()) {
            return false;
        }
        DynamicObject lock = new HRBaseServiceHelper(ENTITY).generateEmptyDynamicObject();
        lock.set("dataobjid", dataObjId);
        lock.set("entitykey", entityKey);
        lock.set("operationkey", operationKey);
        lock.set("userid", RequestContext.get().getCurrUserId());
        Store.save(lock);
        return true;
    }

    /** Frees the current user's lock; a lock held by another user stays. False when the user held none. */
    public boolean release(String dataObjId, String entityKey, String operationKey) {
        boolean held = false;
        QFilter mine = filter(dataObjId, entityKey, operationKey).and("userid", "=", RequestContext.get().getCurrUserId());
        for (DynamicObject lock : Store.query(ENTITY, mine)) {
            held |= Store.delete(ENTITY, lock.getPkValue());
        }
        return held;
    }

    private static QFilter filter(String dataObjId, String entityKey, String operationKey) {
        return new QFilter("dataobjid", "=", dataObjId).and("entitykey", "=", entityKey).and("operationkey", "=", operationKey);
    }
}
