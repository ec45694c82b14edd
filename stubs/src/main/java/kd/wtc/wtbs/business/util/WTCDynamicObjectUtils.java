// Stand-in for the vendor's data-entity helpers: reading the id held by a base-data field.
package kd.wtc.wtbs.business.util;

import kd.bos.dataentity.entity.DynamicObject;

public final class WTCDynamicObjectUtils {

    private WTCDynamicObjectUtils() {
    }

    /**
     * The id in field: the pk of a base-data row, a number, or a numeric text; 0 when the field is
     * empty or missing.
     */
    public static long getBaseDataId(DynamicObject dy, String field) {
        if (dy == null || field == null || !dy.containsProperty(field)) {
            return 0L;
        }
        Object value = dy.get(field);
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk instanceof Number ? ((Number) pk).longValue() : 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException e) {
                return 0L;
            }
        }
        return 0L;
    }
}
