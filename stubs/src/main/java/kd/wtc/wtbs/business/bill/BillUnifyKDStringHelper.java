// Stand-in for the vendor's shared bill texts.
package kd.wtc.wtbs.business.bill;

import kd.bos.dataentity.resource.ResManager;

public final class BillUnifyKDStringHelper {

    private static final String PROJECT = "wtc-wtbs-business";

    private BillUnifyKDStringHelper() {
    }

    /** The bill the user clicked is the one already open. */
    public static String repeat(String billNo) {
        return ResManager.loadKDString("单据{0}已打开。", "BillUnifyKDStringHelper_0", PROJECT, billNo);
    }
}
