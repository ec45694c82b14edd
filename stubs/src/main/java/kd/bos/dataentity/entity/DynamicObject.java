// Stand-in for the platform's dynamic entity: a map of values typed by a DynamicObjectType built from metadata.
// Names are case-insensitive, dotted paths navigate base data, getters convert, and a base-data field given an
// id loads the referenced row from the in-memory store when it is read.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Store;

public class DynamicObject implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            return getValue(p);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            DynamicProperty head = type.getProperty(name.substring(0, dot));
            if (head != null) {
                String rest = name.substring(dot + 1);
                Object raw = values.get(head.getName());
                if (head.isBasedata() && raw instanceof Number && "id".equalsIgnoreCase(rest)) {
                    return raw;
                }
                Object v = getValue(head);
                if (v instanceof DynamicObject) {
                    return ((DynamicObject) v).get(rest);
                }
                if (v instanceof DynamicObjectCollection) {
                    DynamicObjectCollection rows = (DynamicObjectCollection) v;
                    return rows.isEmpty() ? null : rows.get(0).get(rest);
                }
                return null;
            }
        }
        throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + name);
    }

    private Object getValue(DynamicProperty p) {
        String key = p.getName();
        Object raw = values.get(key);
        switch (p.getKind()) {
            case "entry":
            case "mulbasedata":
                if (raw == null) {
                    DynamicObjectType itemType = ((DynamicCollectionProperty) p).getItemType();
                    raw = "entry".equals(p.getKind()) ? new DynamicObjectCollection(itemType, this)
                            : new MulBasedataDynamicObjectCollection(itemType, this);
                    values.put(key, raw);
                }
                return raw;
            case "basedata":
                if (raw instanceof Number) {
                    DynamicObject ref = Store.load(p.getRefEntity(), raw);
                    if (ref != null) {
                        values.put(key, ref);
                    }
                    return ref;
                }
                return raw;
            case "localetext":
                if (raw == null) {
                    raw = new OrmLocaleValue();
                    values.put(key, raw);
                }
                return raw;
            default:
                return raw == null && !values.containsKey(key) ? p.defaultValue() : raw;
        }
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + name);
        }
        values.put(p.getName(), convert(p, value));
    }

    /** Converts a value to the property's type, as the platform's setters do (a multi base-data field takes an array of ids). */
    public static Object convert(DynamicProperty p, Object v) {
        switch (p.getKind()) {
            case "text":
                if (v instanceof ILocaleString) {
                    return v.toString();
                }
                return v == null ? "" : String.valueOf(v);
            case "integer":
                return v == null || "".equals(v) ? 0 : (int) toLong(v);
            case "long":
                return v == null ? 0L : toLong(v);
            case "decimal":
                return v == null || "".equals(v) ? BigDecimal.ZERO : new BigDecimal(v.toString());
            case "boolean":
                return toBoolean(v);
            case "date":
            case "datetime":
                return toDate(v);
            case "localetext":
                if (v == null || v instanceof OrmLocaleValue) {
                    return v;
                }
                OrmLocaleValue text = new OrmLocaleValue();
                if (v instanceof Map) {
                    for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                        text.put(String.valueOf(e.getKey()), e.getValue() == null ? null : e.getValue().toString());
                    }
                } else {
                    text.setLocaleValue(v.toString());
                }
                return text;
            case "basedata":
                if (v == null || v instanceof DynamicObject) {
                    return v;
                }
                if (v instanceof Map) {
                    v = ((Map<?, ?>) v).get("id");
                }
                long id = toLong(v);
                return id == 0L ? null : Long.valueOf(id);
            case "mulbasedata":
                if (!(v instanceof Object[])) {
                    return v;
                }
                MulBasedataDynamicObjectCollection refs = new MulBasedataDynamicObjectCollection(((DynamicCollectionProperty) p).getItemType(), null);
                for (Object pk : (Object[]) v) {
                    DynamicObject ref = refs.addNew();
                    ref.set("fbasedataid", toLong(pk));
                    ref.set("fbasedataid_id", toLong(pk));
                }
                return refs;
            default:
                return v;
        }
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v.toString();
    }

    public long getLong(String name) {
        DynamicProperty p = type.getProperty(name);
        Object v = p != null && p.isBasedata() && values.get(p.getName()) instanceof Number ? values.get(p.getName()) : get(name);
        return toLong(v);
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            return null;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return v == null ? new OrmLocaleValue() : new OrmLocaleValue(v.toString());
    }

    /** The stored value without resolving base data: a base-data field read here may still be a bare id. */
    public Object getRaw(String name) {
        DynamicProperty p = type.getProperty(name);
        return p == null ? null : values.get(p.getName());
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return 0L;
        }
        return new BigDecimal(s).longValue();
    }

    public static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "true".equalsIgnoreCase(s) || (!s.isEmpty() && !"0".equals(s) && !"false".equalsIgnoreCase(s));
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            if (s.length() == pattern.length()) {
                try {
                    return new SimpleDateFormat(pattern).parse(s);
                } catch (ParseException e) {
                    break;
                }
            }
        }
        throw new IllegalArgumentException("Not a date: " + s);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
