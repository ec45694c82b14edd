// Stand-in for the vendor's repackaged number helpers.
package kd.wtc.wtbs.common.util.third.util;

import java.math.BigDecimal;

public final class NumberUtils {

    private NumberUtils() {
    }

    /**
     * True when str is a valid Java number literal in decimal form (sign, digits, point,
     * exponent), as BigDecimal reads it.
     */
    public static boolean isCreatable(String str) {
        if (str == null || str.trim().isEmpty() || !str.equals(str.trim())) {
            return false;
        }
        try {
            new BigDecimal(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
