// Stand-in for the vendor's data status of an attendance-confirmation record: effective, invalid (replaced) or discarded.
package kd.wtc.wtp.common.enums.attconfirm;

public enum AttConfirmDataStatusEnum {
    EFFECT("1", "生效"), INVALID("0", "已失效"), DISCARD("2", "已作废");

    private final String code;
    private final String name;

    AttConfirmDataStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public AttConfirmEnumName getName() {
        return new AttConfirmEnumName(name, "AttConfirmDataStatusEnum_" + code);
    }

    public static AttConfirmDataStatusEnum getEnumByCode(String code) {
        for (AttConfirmDataStatusEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
