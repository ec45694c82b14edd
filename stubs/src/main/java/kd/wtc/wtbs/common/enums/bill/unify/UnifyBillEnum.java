// Stand-in for the vendor's unified bill kinds.
package kd.wtc.wtbs.common.enums.bill.unify;

public enum UnifyBillEnum {
    /** business trip */
    TP
}
