/*
 * Static helpers on business-trip bill data shared by the web and mobile pages. A bill counts as
 * wholly disused when it has trip rows and every one of them is cancelled ("cancelstatus"); a bill
 * without rows is not disused, since its trip info is still to be entered. A row's start or end
 * shows as its date with the morning/afternoon text for a half day, the date for a whole day,
 * and the date and time for a custom time.
 */
package kd.wtc.wtam.business.busitripmobile;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.wtc.wtbs.common.enums.wtctimerange.WtcTimeRangeBtnTypeEnum;
import kd.wtc.wtbs.common.util.WTCInteDateUtil;

/**
 * 出差单工具类
 */
public final class BusiTripBillUtil {

    private BusiTripBillUtil() {
    }

    /**
     * 单据分录是否全部废弃（取消）
     *
     * @param bill 出差单
     * @return 有分录且全部已取消时为true
     */
    public static boolean checkBillAllDisuse(DynamicObject bill) {
        if (bill == null || !bill.containsProperty("entryentity")) {
            return false;
        }
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
        if (entrys == null || entrys.isEmpty()) {
            return false;
        }
        for (DynamicObject entry : entrys) {
            if (!entry.getBoolean("cancelstatus")) {
                return false;
            }
        }
        return true;
    }

    /**
     * 分录日期显示文本
     *
     * @param entry     出差分录
     * @param methodKey 时间类型字段（上半天、下半天、全天、自定义）
     * @param dateKey   日期字段
     * @param upStr     上半天文本
     * @param downStr   下半天文本
     * @return 显示文本，日期为空时为空串
     */
    public static String getDateMethodStr(DynamicObject entry, String methodKey, String dateKey, String upStr, String downStr) {
        Date date = entry.getDate(dateKey);
        if (date == null) {
            return "";
        }
        String method = entry.getString(methodKey);
        if (WtcTimeRangeBtnTypeEnum.HALF_UP.value.equals(method)) {
            return WTCInteDateUtil.formatDateBySysTzAndUserFmt(date) + upStr;
        }
        if (WtcTimeRangeBtnTypeEnum.HALF_DOWN.value.equals(method)) {
            return WTCInteDateUtil.formatDateBySysTzAndUserFmt(date) + downStr;
        }
        if (WtcTimeRangeBtnTypeEnum.CUSTOM.value.equals(method)) {
            return WTCInteDateUtil.formatBySysTzAndUserFmt(date);
        }
        return WTCInteDateUtil.formatDateBySysTzAndUserFmt(date);
    }
}
