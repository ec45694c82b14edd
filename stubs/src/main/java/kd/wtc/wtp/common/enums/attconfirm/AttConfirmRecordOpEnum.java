// Stand-in for the vendor's operations on attendance-confirmation records.
package kd.wtc.wtp.common.enums.attconfirm;

public enum AttConfirmRecordOpEnum {
    ADD, PUSH, ROLLBACK, PROXY, COMFIRM
}
