// Stand-in for the vendor's shared attendance texts.
package kd.wtc.wtbs.common.constants;

import kd.bos.dataentity.resource.ResManager;

public final class WTCBaseKDString {

    private WTCBaseKDString() {
    }

    /** A voided bill cannot be changed. */
    public static String invalidNotChange() {
        return ResManager.loadKDString("单据已作废，不允许变更。", "WTCBaseKDString_0", "wtc-wtbs-common");
    }
}
