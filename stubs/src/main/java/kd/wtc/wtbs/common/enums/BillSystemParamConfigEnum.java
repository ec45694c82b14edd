// Stand-in for the vendor's per-bill-type system parameters: the wtbs_billsysparam field of each type's query range.
package kd.wtc.wtbs.common.enums;

public enum BillSystemParamConfigEnum {
    /** trip bills: the longest date range, in days, a trip-date filter may span */
    BUSITRIP("tpqueryrange");

    private final String rangeField;

    BillSystemParamConfigEnum(String rangeField) {
        this.rangeField = rangeField;
    }

    public String getRangeField() {
        return rangeField;
    }
}
