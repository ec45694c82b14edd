// Stand-in for the vendor's bill texts.
package kd.wtc.wtbs.business.bill;

import kd.bos.dataentity.resource.ResManager;

public final class BillUnifyKDStringHelper {

    private BillUnifyKDStringHelper() {
    }

    /** The tip that the bill is the one already open. */
    public static String repeat(String billNo) {
        return ResManager.loadKDString("当前已是单据{0}。", "BillUnifyKDStringHelper_0", "wtc-wtbs-business", billNo);
    }
}
