// Stand-in for the vendor HR object helpers: null-safe equality.
package kd.hr.hbp.common.util;

import java.util.Objects;

public final class HRObjectUtils {

    private HRObjectUtils() {
    }

    public static boolean equals(Object left, Object right) {
        return Objects.equals(left, right);
    }
}
