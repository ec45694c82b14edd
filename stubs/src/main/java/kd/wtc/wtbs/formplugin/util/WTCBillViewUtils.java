// Stand-in for the vendor's bill-page helpers: locks taken for a page.
package kd.wtc.wtbs.formplugin.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mutex.DataMutex;

public final class WTCBillViewUtils {

    private WTCBillViewUtils() {
    }

    /** Takes the lock of the operation on the data; when it is held already, says so in errMsg and returns false. */
    public static boolean requireMutex(String dataId, String entity, String opKey, StringBuilder errMsg) {
        if (DataMutex.create().require(dataId, entity, opKey)) {
            return true;
        }
        errMsg.append(ResManager.loadKDString("单据正在被其他用户操作，请稍后再试。", "WTCBillViewUtils_0", "wtc-wtbs-formplugin"));
        return false;
    }
}
