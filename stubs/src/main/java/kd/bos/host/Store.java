// Part of the host stand-in: the one in-memory database. Each entity's rows live in the table of its store
// name; rows are kept as snapshots (base data as ids, entries as row lists) and handed out as fresh copies.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public final class Store {
    /**
     * All business data lives in this map in process memory and is lost on reset or when the
     * process ends, unlike the platform's ORM, which writes rows to a database.
     */
    private static final Map<String, LinkedHashMap<Long, Map<String, Object>>> TABLES = new HashMap<>();

    private Store() {
    }

    /** Empties every table: a run or a test starts from here and seeds what it needs. */
    public static synchronized void reset() {
        TABLES.clear();
    }

    private static LinkedHashMap<Long, Map<String, Object>> table(String entity) {
        return TABLES.computeIfAbsent(Metadata.type(entity).getStore(), k -> new LinkedHashMap<>());
    }

    /** A fresh copy of the row with that id, typed as the entity, or null. */
    public static synchronized DynamicObject load(String entity, Object pk) {
        Map<String, Object> row = table(entity).get(DynamicObject.toLong(pk));
        return row == null ? null : restore(Metadata.type(entity), row);
    }

    /** Fresh copies of the entity's rows that pass every filter, in insertion order. */
    public static synchronized List<DynamicObject> query(String entity, QFilter... filters) {
        return query(Metadata.type(entity), filters);
    }

    /** The same, with the rows typed as the given type (a list's own copy of its entity type). */
    public static synchronized List<DynamicObject> query(DynamicObjectType type, QFilter... filters) {
        List<DynamicObject> result = new ArrayList<>();
        LinkedHashMap<Long, Map<String, Object>> table = TABLES.computeIfAbsent(type.getStore(), k -> new LinkedHashMap<>());
        for (Map<String, Object> row : new ArrayList<>(table.values())) {
            DynamicObject obj = restore(type, row);
            if (QFilter.matchAll(obj, filters)) {
                result.add(obj);
            }
        }
        return result;
    }

    /**
     * Inserts or updates the row (new rows and entry rows get ids, a bill without a number gets the next free
     * number of its table, the plainest coding rule) and returns its id.
     */
    public static synchronized Object save(DynamicObject obj) {
        assignIds(obj);
        LinkedHashMap<Long, Map<String, Object>> table = table(obj.getDynamicObjectType().getName());
        if (obj.containsProperty("billno") && obj.getString("billno").isEmpty()) {
            Set<Object> taken = new HashSet<>();
            table.values().forEach(row -> taken.add(row.get("billno")));
            String number;
            int next = table.size();
            do {
                number = String.format("%06d", ++next);
            } while (taken.contains(number));
            obj.set("billno", number);
        }
        table.put((Long) obj.getPkValue(), snapshot(obj));
        obj.getDataEntityState().setFromDatabase(true);
        return obj.getPkValue();
    }

    public static synchronized boolean delete(String entity, Object pk) {
        return table(entity).remove(DynamicObject.toLong(pk)) != null;
    }

    private static void assignIds(DynamicObject obj) {
        if (DynamicObject.toLong(obj.getPkValue()) == 0L) {
            obj.set("id", DB.genGlobalLongId());
        }
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if ("entry".equals(((DynamicProperty) p).getKind())) {
                int seq = 1;
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    if (row.containsProperty("seq")) {
                        row.set("seq", seq++);
                    }
                    assignIds(row);
                }
            }
        }
    }

    private static Map<String, Object> snapshot(DynamicObject obj) {
        Map<String, Object> row = new HashMap<>();
        for (IDataEntityProperty ip : obj.getDynamicObjectType().getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            Object raw = obj.getRaw(p.getName());
            if (raw == null) {
                continue;
            }
            switch (p.getKind()) {
                case "entry":
                    List<Map<String, Object>> rows = new ArrayList<>();
                    for (DynamicObject r : (DynamicObjectCollection) raw) {
                        rows.add(snapshot(r));
                    }
                    row.put(p.getName().toLowerCase(), rows);
                    break;
                case "mulbasedata":
                    List<Long> ids = new ArrayList<>();
                    for (DynamicObject r : (DynamicObjectCollection) raw) {
                        long id = r.getLong("fbasedataid");
                        ids.add(id != 0L ? id : r.getLong("fbasedataid_id"));
                    }
                    row.put(p.getName().toLowerCase(), ids);
                    break;
                case "basedata":
                    row.put(p.getName().toLowerCase(), DynamicObject.toLong(raw));
                    break;
                case "localetext":
                    row.put(p.getName().toLowerCase(), copyLocale(raw));
                    break;
                default:
                    row.put(p.getName().toLowerCase(), raw instanceof Date ? new Date(((Date) raw).getTime()) : raw);
            }
        }
        return row;
    }

    private static OrmLocaleValue copyLocale(Object raw) {
        OrmLocaleValue copy = new OrmLocaleValue();
        copy.putAll((OrmLocaleValue) raw);
        return copy;
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject restore(DynamicObjectType type, Map<String, Object> row) {
        DynamicObject obj = new DynamicObject(type);
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            Object v = row.get(p.getName().toLowerCase());
            if (v == null) {
                continue;
            }
            switch (p.getKind()) {
                case "entry":
                    DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                    DynamicObjectType itemType = ((DynamicCollectionProperty) p).getItemType();
                    for (Map<String, Object> r : (List<Map<String, Object>>) v) {
                        rows.add(restore(itemType, r));
                    }
                    break;
                case "mulbasedata":
                    DynamicObjectCollection refs = obj.getDynamicObjectCollection(p.getName());
                    for (Long id : (List<Long>) v) {
                        DynamicObject r = refs.addNew();
                        r.set("fbasedataid", id);
                        r.set("fbasedataid_id", id);
                    }
                    break;
                case "localetext":
                    obj.set(p.getName(), copyLocale(v));
                    break;
                default:
                    obj.set(p.getName(), v instanceof Date ? new Date(((Date) v).getTime()) : v);
            }
        }
        obj.getDataEntityState().setFromDatabase(true);
        return obj;
    }
}
