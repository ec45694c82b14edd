// Stand-in for the vendor's kind of day counted in a confirmation deadline.
package kd.wtc.wtp.common.enums.attconfirm;

public enum AttConDayTypeEnum {
    NORMAL
}
