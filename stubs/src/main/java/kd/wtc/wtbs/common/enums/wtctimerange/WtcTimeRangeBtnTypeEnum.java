// Stand-in for the vendor's time-range option buttons: morning half, afternoon half, whole day, custom time.
package kd.wtc.wtbs.common.enums.wtctimerange;

public enum WtcTimeRangeBtnTypeEnum {
    /** morning half of a day (dates only) */
    HALF_UP(0),
    /** afternoon half of a day (dates only) */
    HALF_DOWN(1),
    /** whole days (dates only) */
    DAY(2),
    /** date and time of day */
    CUSTOM(3);

    public final int code;
    /** the code as text, the form in which the bill stores it */
    public final String value;

    WtcTimeRangeBtnTypeEnum(int code) {
        this.code = code;
        this.value = String.valueOf(code);
    }

    /** The option stored as value, or null when value names none. */
    public static WtcTimeRangeBtnTypeEnum getEnumByValue(String value) {
        for (WtcTimeRangeBtnTypeEnum item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }

    /** The option with this code, or null when there is none. */
    public static WtcTimeRangeBtnTypeEnum getEnumByCode(int code) {
        for (WtcTimeRangeBtnTypeEnum item : values()) {
            if (item.code == code) {
                return item;
            }
        }
        return null;
    }

    public static String getValueByCode(int code) {
        WtcTimeRangeBtnTypeEnum item = getEnumByCode(code);
        return item == null ? null : item.value;
    }

    /** True when the half-day options go together, or both are DAY, or both are CUSTOM. */
    public static boolean validBtnPair(String startValue, String endValue) {
        WtcTimeRangeBtnTypeEnum start = getEnumByValue(startValue);
        WtcTimeRangeBtnTypeEnum end = getEnumByValue(endValue);
        if (start == null || end == null) {
            return false;
        }
        return start.isHalf() && end.isHalf() || start == end;
    }

    public boolean isHalf() {
        return this == HALF_UP || this == HALF_DOWN;
    }
}
