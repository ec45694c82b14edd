// Stand-in for the vendor's type of an attendance-confirmation record: one day, or one per-person attendance period.
package kd.wtc.wtp.common.enums.attconfirm;

public enum AttConRecordTypeEnum {
    BY_DATE("1"), BY_PERIOD("2");

    private final String code;

    AttConRecordTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The type with this code, or null. */
    public static AttConRecordTypeEnum getEnumByCode(String code) {
        for (AttConRecordTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
