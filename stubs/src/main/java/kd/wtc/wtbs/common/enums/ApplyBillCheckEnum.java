// Stand-in for the vendor's bill-check scenes: which page a check runs for.
package kd.wtc.wtbs.common.enums;

public enum ApplyBillCheckEnum {
    /** the trip bill itself (save, submit, header checks) */
    BUSTRIP,
    /** the single-trip dialog of a trip bill */
    BUSTRIPFORM
}
