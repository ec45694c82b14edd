// Stand-in for the vendor's batch-bill texts.
package kd.wtc.wtbs.common.bill.batchbill;

import kd.bos.dataentity.resource.ResManager;

public final class BatchBillKDString {

    private BatchBillKDString() {
    }

    /** Caption of the change list of a batch trip bill. */
    public static String busiTripUpdateBillCaption() {
        return ResManager.loadKDString("批量出差变更记录", "BatchBillKDString_0", "wtc-wtbs-common");
    }
}
