// Stand-in for the vendor's handling of an existing record when one is generated again: skip it, or replace it.
package kd.wtc.wtp.common.enums.attconfirm;

public enum AttConRecordOverHandleTypeEnum {
    SKIP("1"), COVER("2");

    private final String code;

    AttConRecordOverHandleTypeEnum(String code) {
        this.code = code;
    }

    /** The handling with this code, or null. */
    public static AttConRecordOverHandleTypeEnum getEnumByCode(String code) {
        for (AttConRecordOverHandleTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
