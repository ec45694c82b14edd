// Stand-in for the vendor's check context: a bill, the row under check, its index and the entry key.
package kd.wtc.wtbs.common.model.bill.unifybill;

import kd.bos.dataentity.entity.DynamicObject;

public class UnifyBillEntityCheckContext {

    private final DynamicObject billDy;
    private final DynamicObject entryDy;

    /** rowIndex and entryKey place the row in the bill; the stand-in's checks read only the bill and the row. */
    public UnifyBillEntityCheckContext(DynamicObject billDy, DynamicObject entryDy, int rowIndex, String entryKey) {
        this.billDy = billDy;
        this.entryDy = entryDy;
    }

    public DynamicObject getBillDy() {
        return billDy;
    }

    /** The row under check, or null for a header-only check. */
    public DynamicObject getEntryDy() {
        return entryDy;
    }
}
