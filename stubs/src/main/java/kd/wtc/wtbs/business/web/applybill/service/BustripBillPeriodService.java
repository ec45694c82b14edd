// Stand-in for the vendor's trip-period service: finds rows of one bill whose trip periods overlap.
package kd.wtc.wtbs.business.web.applybill.service;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.wtc.wtbs.common.enums.wtctimerange.WtcTimeRangeBtnTypeEnum;
import kd.wtc.wtbs.common.model.BillResponse;
import kd.wtc.wtbs.common.model.bill.BillEntryEntityVo;
import kd.wtc.wtbs.common.util.WTCDateUtils;

public class BustripBillPeriodService {

    private static final long HALF_DAY_MILLIS = 12L * 3600L * 1000L;

    /**
     * Fails when self's period overlaps the period of a row with another row index that is not
     * cancelled (and, when both name one, belongs to the same attendance file). Rows without both
     * dates are skipped.
     */
    public BillResponse checkStagingBillRepeat(List<BillEntryEntityVo> rows, BillEntryEntityVo self) {
        long[] selfInterval = interval(self.getStartDate(), self.getEndDate(), self.getStartMethod(), self.getEndMethod());
        if (selfInterval == null || rows == null) {
            return BillResponse.success();
        }
        for (BillEntryEntityVo row : rows) {
            if (row.getRowIndex() == self.getRowIndex() || row.isCancelStatus()) {
                continue;
            }
            if (row.getAttFileBoid() != 0L && self.getAttFileBoid() != 0L && row.getAttFileBoid() != self.getAttFileBoid()) {
                continue;
            }
            long[] other = interval(row.getStartDate(), row.getEndDate(), row.getStartMethod(), row.getEndMethod());
            if (other != null && selfInterval[0] < other[1] && other[0] < selfInterval[1]) {
                return BillResponse.fail(ResManager.loadKDString("第{0}行出差时段与第{1}行重叠。", "BustripBillPeriodService_0",
                        "wtc-wtbs-business", self.getRowIndex(), row.getRowIndex()));
            }
        }
        return BillResponse.success();
    }

    /**
     * The period as [from, to) in milliseconds: custom options use the times as they are; day
     * options run from the start day's morning (or noon for the afternoon half) to the end day's
     * noon (morning half) or midnight. Null when a date is missing.
     */
    static long[] interval(Date start, Date end, String startMethod, String endMethod) {
        if (start == null || end == null) {
            return null;
        }
        WtcTimeRangeBtnTypeEnum startType = BustripEntityCheckService.methodOf(startMethod);
        WtcTimeRangeBtnTypeEnum endType = BustripEntityCheckService.methodOf(endMethod);
        if (startType == WtcTimeRangeBtnTypeEnum.CUSTOM) {
            return new long[]{start.getTime(), end.getTime()};
        }
        long from = WTCDateUtils.getDayStart(start).getTime();
        if (startType == WtcTimeRangeBtnTypeEnum.HALF_DOWN) {
            from += HALF_DAY_MILLIS;
        }
        long to = WTCDateUtils.getDayStart(WTCDateUtils.addDays(end, 1)).getTime();
        if (endType == WtcTimeRangeBtnTypeEnum.HALF_UP) {
            to -= HALF_DAY_MILLIS;
        }
        return new long[]{from, to};
    }
}
