/*
 * Checks of the business-trip bill rows read by the HR import. A row needs a trip type, a start
 * and an end, and start/end methods that form a valid pair (both half days, both whole days or
 * both custom times); the start may not lie after the end, and a single half day may not run
 * from the afternoon to the morning. These are the rules of the trip dialog, applied to the
 * row's JSON as the import hands it over.
 */
package kd.wtc.wtam.business.busitrip;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.wtc.wtbs.common.enums.wtctimerange.WtcTimeRangeBtnTypeEnum;
import kd.wtc.wtbs.common.util.WTCStringUtils;

/**
 * 出差申请单导入服务
 */
public class BusiTripBillImportService {

    private static final String PROJECT = "wtc-wtam-business";

    /**
     * 校验导入的出差明细
     *
     * @param entry 出差明细数据
     * @return 错误信息，校验通过时为null
     */
    public String checkEntryByHRImp(JSONObject entry) {
        if (entry.get("busitriptype") == null) {
            return ResManager.loadKDString("出差类型不能为空。", "BusiTripBillImportService_0", PROJECT);
        }
        Date startDate = entry.getDate("startdate");
        Date endDate = entry.getDate("enddate");
        if (startDate == null || endDate == null) {
            return ResManager.loadKDString("出差开始时间和结束时间不能为空。", "BusiTripBillImportService_1", PROJECT);
        }
        String startMethod = entry.getString("startmethod");
        String endMethod = entry.getString("endmethod");
        if (WTCStringUtils.isEmpty(startMethod) || WTCStringUtils.isEmpty(endMethod)
                || !WtcTimeRangeBtnTypeEnum.validBtnPair(startMethod, endMethod)) {
            return ResManager.loadKDString("开始和结束的时间类型不匹配。", "BusiTripBillImportService_2", PROJECT);
        }
        // 上半天开始、下半天结束可在同一天；下半天开始、上半天结束不可
        boolean halfDayReversed = startDate.equals(endDate) && WtcTimeRangeBtnTypeEnum.HALF_DOWN.value.equals(startMethod)
                && WtcTimeRangeBtnTypeEnum.HALF_UP.value.equals(endMethod);
        if (startDate.after(endDate) || halfDayReversed) {
            return ResManager.loadKDString("出差开始时间不能晚于结束时间。", "BusiTripBillImportService_3", PROJECT);
        }
        return null;
    }
}
