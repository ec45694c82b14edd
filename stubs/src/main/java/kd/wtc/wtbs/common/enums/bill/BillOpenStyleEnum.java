// Stand-in for the vendor's bill page styles, stored in a bill's "billstyle" field.
package kd.wtc.wtbs.common.enums.bill;

public enum BillOpenStyleEnum {
    /** several trips per bill, each edited in a dialog */
    MULTI("0"),
    /** one trip per bill, edited on the bill page itself */
    SINGLE("1");

    private final String code;

    BillOpenStyleEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
