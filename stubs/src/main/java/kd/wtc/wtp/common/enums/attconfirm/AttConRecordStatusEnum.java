// Stand-in for the vendor's status of an attendance-confirmation record: the code kept on the record and its name.
package kd.wtc.wtp.common.enums.attconfirm;

public enum AttConRecordStatusEnum {
    SEND("A", "已发送"), CONFIRM("B", "已确认"), NOT_CONFIRM("C", "逾期未确认"), GEN("D", "已生成"), REVOKE("E", "已撤销");

    private final String code;
    private final String name;

    AttConRecordStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public AttConfirmEnumName getName() {
        return new AttConfirmEnumName(name, "AttConRecordStatusEnum_" + code);
    }

    public static AttConRecordStatusEnum getEnumByCode(String code) {
        for (AttConRecordStatusEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
