// Stand-in for the vendor's application context: beans (one per class, made on first use with its no-arg
// constructor), and the project parameters, kept as wtc_projectparam rows (number, value).
package kd.wtc.wtbs.common.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class WTCAppContextHelper {

    private static final Map<Class<?>, Object> BEANS = new ConcurrentHashMap<>();

    private WTCAppContextHelper() {
    }

    public static <T> T getBean(Class<T> type) {
        return type.cast(BEANS.computeIfAbsent(type, t -> {
            try {
                return t.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create bean " + t.getName(), e);
            }
        }));
    }

    /** The project parameters as they are stored now. */
    public static Param getWTCParamWithProjectCompat() {
        return new Param();
    }

    /** Reads one project parameter row by its key. */
    public static final class Param {
        public int getIntValue(String key, int defaultValue) {
            DynamicObject row = new HRBaseServiceHelper("wtc_projectparam").queryOne("value", new QFilter("number", "=", key));
            return row == null || row.getString("value").trim().isEmpty() ? defaultValue : Integer.parseInt(row.getString("value").trim());
        }
    }
}
