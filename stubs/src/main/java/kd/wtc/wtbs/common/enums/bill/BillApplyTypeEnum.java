// Stand-in for the vendor's bill apply types, stored in a bill's "applytyperadio" field.
package kd.wtc.wtbs.common.enums.bill;

public enum BillApplyTypeEnum {
    /** the applicant applies for himself */
    SELF("0"),
    /** applied on behalf of another person */
    OTHER("1");

    private final String code;

    BillApplyTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
