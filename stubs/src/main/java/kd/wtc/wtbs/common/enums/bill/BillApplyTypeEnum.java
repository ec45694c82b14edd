// Stand-in for the vendor's bill apply types, stored in a bill's "applytyperadio" field.
package kd.wtc.wtbs.common.enums.bill;

public enum BillApplyTypeEnum {
    /** the signed-in employee applies for oneself */
    SELF("0"),
    /** applying for another employee */
    OTHER("1");

    private final String code;

    BillApplyTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
