// Stand-in for the vendor's origin of a generated or pushed record.
package kd.wtc.wtp.common.enums.attconfirm;

public enum AttConRecordDataSourceEnum {
    MANUAL_ADD
}
