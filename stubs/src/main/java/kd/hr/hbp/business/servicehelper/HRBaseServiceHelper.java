// Stand-in for the HR module's entity service helper: reads and writes one entity's rows in the host's
// in-memory store. Every row it returns is a fresh copy, with all fields (the field list is not narrowed).
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public DynamicObject queryOne(Object pk) {
        return Store.load(entityName, pk);
    }

    public DynamicObject queryOne(String fields, Object pk) {
        return Store.load(entityName, pk);
    }

    public DynamicObject queryOne(String fields, QFilter filter) {
        return first(query(fields, new QFilter[] {filter}));
    }

    public DynamicObject queryOne(String fields, QFilter[] filters) {
        return first(query(fields, filters));
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return Store.query(entityName, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy) {
        return sort(Store.query(entityName, filters), orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOriginalOne(String fields, QFilter filter) {
        return first(query(fields, new QFilter[] {filter}));
    }

    public DynamicObject queryOriginalOne(String fields, QFilter[] filters, String orderBy) {
        return first(query(fields, filters, orderBy));
    }

    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters) {
        return query(fields, filters);
    }

    public DynamicObject loadSingle(Object pk) {
        return Store.load(entityName, pk);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return first(query("", new QFilter[] {filter}));
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query("", filters);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = Store.load(entityName, pk);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public boolean isExists(QFilter filter) {
        return !Store.query(entityName, filter).isEmpty();
    }

    public int count(String fields, QFilter[] filters) {
        return Store.query(entityName, filters).size();
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(Metadata.type(entityName));
    }

    public Object saveOne(DynamicObject obj) {
        return Store.save(obj);
    }

    public Object[] save(DynamicObject[] objs) {
        Object[] pks = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            pks[i] = Store.save(objs[i]);
        }
        return pks;
    }

    public void delete(Object pk) {
        Store.delete(entityName, pk);
    }

    public void deleteByFilter(QFilter[] filters) {
        for (DynamicObject row : Store.query(entityName, filters)) {
            Store.delete(entityName, row.getPkValue());
        }
    }

    private static DynamicObject first(DynamicObject[] rows) {
        return rows.length == 0 ? null : rows[0];
    }

    /** Sorts by "field [asc|desc], ..." as the order-by clause says. */
    static List<DynamicObject> sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return rows;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String field = words[0];
            Comparator<DynamicObject> c = (x, y) -> compare(x.get(field), y.get(field));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                c = c.reversed();
            }
            order = order == null ? c : order.thenComparing(c);
        }
        rows.sort(order);
        return rows;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof DynamicObject) {
            return Long.compare(DynamicObject.toLong(a), DynamicObject.toLong(b));
        }
        return a instanceof Comparable ? ((Comparable) a).compareTo(b) : a.toString().compareTo(b.toString());
    }
}
