// Stand-in for the vendor's repackaged string helpers (null-safe).
package kd.wtc.wtbs.common.util.third.util;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence cs) {
        return !isEmpty(cs);
    }

    public static boolean isAnyEmpty(CharSequence... css) {
        if (css == null || css.length == 0) {
            return false;
        }
        for (CharSequence cs : css) {
            if (isEmpty(cs)) {
                return true;
            }
        }
        return false;
    }

    public static boolean equals(CharSequence left, CharSequence right) {
        if (left == right) {
            return true;
        }
        if (left == null || right == null) {
            return false;
        }
        return left.toString().equals(right.toString());
    }

    public static boolean equalsAny(CharSequence string, CharSequence... searchStrings) {
        if (searchStrings == null) {
            return false;
        }
        for (CharSequence search : searchStrings) {
            if (equals(string, search)) {
                return true;
            }
        }
        return false;
    }
}
