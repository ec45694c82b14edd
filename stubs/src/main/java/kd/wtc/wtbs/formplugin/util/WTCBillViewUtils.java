// Stand-in for the vendor's bill-page helpers: the page lock of a bill and the check of a date filter's range.
package kd.wtc.wtbs.formplugin.util;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mutex.DataMutex;
import kd.wtc.wtbs.common.model.bill.BillSystemParamRange;
import kd.wtc.wtbs.common.util.Tuple;

public final class WTCBillViewUtils {

    private WTCBillViewUtils() {
    }

    /** Takes the data lock (the same locks as DataMutex); on failure appends why to errMsg and returns false. */
    public static boolean requireMutex(String dataId, String entity, String opKey, StringBuilder errMsg) {
        if (DataMutex.create().require(dataId, entity, opKey)) {
            return true;
        }
        errMsg.append(ResManager.loadKDString("单据正在被其他用户操作，请稍后再试。", "WTCBillViewUtils_0", "wtc-wtbs-formplugin"));
        return false;
    }

    /** (true, null) when start to end spans at most the range's days (or either is open); else (false, tip). */
    public static Tuple<Boolean, String> dateCheckSuccess(BillSystemParamRange range, Date start, Date end) {
        if (range == null || range.getMaxDays() <= 0 || start == null || end == null
                || TimeUnit.MILLISECONDS.toDays(end.getTime() - start.getTime()) < range.getMaxDays()) {
            return new Tuple<>(Boolean.TRUE, null);
        }
        return new Tuple<>(Boolean.FALSE, ResManager.loadKDString("查询日期范围不能超过{0}天。", "WTCBillViewUtils_1",
                "wtc-wtbs-formplugin", range.getMaxDays()));
    }
}
