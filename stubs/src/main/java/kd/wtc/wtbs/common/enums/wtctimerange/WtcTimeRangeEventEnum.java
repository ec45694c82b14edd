// Stand-in for the vendor's time-range control events exchanged between page and control.
package kd.wtc.wtbs.common.enums.wtctimerange;

public enum WtcTimeRangeEventEnum {
    INIT("init"),
    RANGE_CHANGE("rangeChange"),
    SET_CHOOSE_TIME("setChooseTime"),
    CHOOSE_TIME_RESPONSE("chooseTimeResponse"),
    CHANGE_TYPE("changeType"),
    GET_DATA("getData");

    public final String value;

    WtcTimeRangeEventEnum(String value) {
        this.value = value;
    }
}
