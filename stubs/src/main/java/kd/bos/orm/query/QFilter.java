// Stand-in for the platform's query filter: a condition on a (dotted or entry) field, with and/or nests,
// evaluated by the host's in-memory store.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class QFilter implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private String property;
    private String cp;
    private Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", QEmptyValue.value);
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("and", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("or", filter));
        return this;
    }

    /** This filter as a one-element array, as the query helpers take filters. */
    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setCP(String cp) {
        this.cp = cp.trim().toLowerCase();
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public List<QFilterNest> getNests(boolean deep) {
        if (!deep) {
            return Collections.unmodifiableList(nests);
        }
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest nest : nests) {
            all.add(nest);
            all.addAll(nest.getFilter().getNests(true));
        }
        return all;
    }

    /** True when the row passes every filter (null filters are skipped). */
    public static boolean matchAll(DynamicObject row, QFilter... filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.match(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Evaluates this filter and its nests, left to right, on a row. */
    public boolean match(DynamicObject row) {
        // In this stub the filter is evaluated in memory on an already loaded row, whereas the
        // platform's QFilter is turned into a database query.
        boolean result = matchSelf(row);
        for (QFilterNest nest : nests) {
            result = "or".equals(nest.getOp()) ? result || nest.getFilter().match(row) : result && nest.getFilter().match(row);
        }
        return result;
    }

    private boolean matchSelf(DynamicObject row) {
        if ("1".equals(property) && value instanceof Number) {
            return ((Number) value).intValue() == 1 == "=".equals(cp);
        }
        List<Object> actuals = new ArrayList<>();
        collect(row, property, actuals);
        for (Object actual : actuals) {
            if (test(actual)) {
                return true;
            }
        }
        return false;
    }

    /** Collects the values a path reaches: every row of an entry on the way is visited. */
    private static void collect(Object current, String path, List<Object> out) {
        if (current instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) current;
            if (rows.isEmpty()) {
                out.add(null);
            }
            for (DynamicObject r : rows) {
                collect(r, path, out);
            }
            return;
        }
        if (!(current instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject obj = (DynamicObject) current;
        DynamicProperty p = obj.getDynamicObjectType().getProperty(path);
        if (p != null) {
            Object v = obj.get(path);
            if ("mulbasedata".equals(p.getKind())) {
                collect(v, "fbasedataid", out);
            } else {
                out.add(p.isBasedata() && obj.getRaw(path) instanceof Number ? obj.getRaw(path) : v);
            }
            return;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            throw new IllegalArgumentException("Entity " + obj.getDynamicObjectType().getName() + " has no field " + path);
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        DynamicProperty hp = obj.getDynamicObjectType().getProperty(head);
        if (hp == null) {
            throw new IllegalArgumentException("Entity " + obj.getDynamicObjectType().getName() + " has no field " + head);
        }
        if (hp.isBasedata() && "id".equalsIgnoreCase(rest)) {
            out.add(obj.getLong(head));
            return;
        }
        if ("mulbasedata".equals(hp.getKind()) && "id".equalsIgnoreCase(rest)) {
            collect(obj.get(head), "fbasedataid", out);
            return;
        }
        collect(obj.get(head), rest, out);
    }

    private boolean test(Object actual) {
        switch (cp) {
            case "is null":
                return isEmpty(actual);
            case "is not null":
                return !isEmpty(actual);
            case "in":
            case "not in":
                boolean found = false;
                for (Object v : values(value)) {
                    found |= compare(actual, v) == 0;
                }
                return found == "in".equals(cp);
            case "like":
            case "not like":
                String pattern = String.valueOf(value).replace("%", ".*").replace("_", ".");
                return (actual != null && String.valueOf(text(actual)).matches("(?s)" + pattern)) == "like".equals(cp);
            case "ftlike":
                // In this stub this is only a substring test on the value's text, whereas the
                // platform's ftlike searches a full-text index.
                return actual != null && String.valueOf(text(actual)).contains(String.valueOf(value));
            default:
                if (value == null || value instanceof QEmptyValue) {
                    return ("=".equals(cp)) == isEmpty(actual);
                }
                if (actual == null) {
                    return "!=".equals(cp) || "<>".equals(cp);
                }
                int c = compare(actual, value);
                switch (cp) {
                    case "=":
                        return c == 0;
                    case "!=":
                    case "<>":
                        return c != 0;
                    case ">":
                        return c > 0;
                    case ">=":
                        return c >= 0;
                    case "<":
                        return c < 0;
                    case "<=":
                        return c <= 0;
                    default:
                        throw new IllegalArgumentException("Unknown compare " + cp);
                }
        }
    }

    private static Collection<?> values(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long l : (long[]) value) {
                list.add(l);
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    private static boolean isEmpty(Object v) {
        return v == null || "".equals(text(v)) || (v instanceof Number && ((Number) v).longValue() == 0L && !(v instanceof BigDecimal));
    }

    private static Object text(Object v) {
        return v instanceof ILocaleString ? v.toString() : v;
    }

    /** Compares a stored value with a filter value, converting numbers, dates, booleans and rows. */
    static int compare(Object actual, Object expected) {
        if (actual == null || expected == null) {
            return actual == expected ? 0 : (actual == null ? -1 : 1);
        }
        Object a = actual instanceof DynamicObject ? ((DynamicObject) actual).getPkValue() : text(actual);
        Object b = expected instanceof DynamicObject ? ((DynamicObject) expected).getPkValue() : text(expected);
        if (a instanceof Date || b instanceof Date) {
            return DynamicObject.toDate(a).compareTo(DynamicObject.toDate(b));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(DynamicObject.toBoolean(a), DynamicObject.toBoolean(b));
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        return Objects.toString(a).compareTo(Objects.toString(b));
    }

    private static BigDecimal number(Object v) {
        try {
            return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(property + " " + cp + " " + value);
        for (QFilterNest nest : nests) {
            s.append(' ').append(nest.getOp()).append(" (").append(nest.getFilter()).append(')');
        }
        return s.toString();
    }

    /** One and/or branch of a filter. */
    public static class QFilterNest implements java.io.Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
