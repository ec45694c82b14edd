// Stand-in for the vendor's time-range control modes.
package kd.wtc.wtbs.common.enums.wtctimerange;

public enum WtcTimeRangeTypeEnum {
    EDIT("edit"),
    VIEW("view");

    public final String value;

    WtcTimeRangeTypeEnum(String value) {
        this.value = value;
    }
}
