// Stand-in for the vendor's repackaged object helpers.
package kd.wtc.wtbs.common.util.third.util;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    public static boolean anyNull(Object... values) {
        if (values == null) {
            return true;
        }
        for (Object value : values) {
            if (value == null) {
                return true;
            }
        }
        return false;
    }
}
