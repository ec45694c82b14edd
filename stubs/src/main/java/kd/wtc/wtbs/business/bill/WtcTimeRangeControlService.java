// Stand-in for the vendor's time-range control service: allowed periods (system parameters, trip-type options) and control settings.
package kd.wtc.wtbs.business.bill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.business.web.applybill.service.BustripEntityCheckService;
import kd.wtc.wtbs.common.bill.ApplyTimeTypeParam;
import kd.wtc.wtbs.common.enums.ApplyBillCheckEnum;
import kd.wtc.wtbs.common.enums.wtctimerange.WtcTimeRangeBtnTypeEnum;
import kd.wtc.wtbs.common.enums.wtctimerange.WtcTimeRangeTypeEnum;
import kd.wtc.wtbs.common.model.bill.BillSystemParam;
import kd.wtc.wtbs.common.model.wtctimerange.WtcTimeRangeArgsModel;
import kd.wtc.wtbs.common.util.SystemParamQueryUtil;
import kd.wtc.wtbs.common.util.Tuples;
import kd.wtc.wtbs.common.util.WTCDateUtils;

public class WtcTimeRangeControlService {

    private static final String PROJECT = "wtc-wtbs-business";
    /** minute step of the time picker when the type names none */
    private static final int DEFAULT_MINUTE_STEP = 30;

    private static final WtcTimeRangeControlService INSTANCE = new WtcTimeRangeControlService();

    public static WtcTimeRangeControlService getInstance() {
        return INSTANCE;
    }

    /**
     * Whether the period in entity (fields startdate, enddate, startmethod, busitriptype) may be
     * applied for: always when a date is missing; otherwise the start may not lie more than the
     * system parameter "pastdays" before today, the end not more than "futuredays" after it (0: no
     * limit), and the trip type must allow the chosen options. item2 is the reason when not.
     */
    public Tuples.Tuple2<Boolean, String> passCheckTime(DynamicObject entity, ApplyBillCheckEnum checkEnum, String billName) {
        Date start = entity.getDate("startdate");
        Date end = entity.getDate("enddate");
        if (start == null || end == null) {
            return Tuples.of(Boolean.TRUE, null);
        }
        BillSystemParam param = SystemParamQueryUtil.getBillSystemParam();
        Date today = WTCDateUtils.getDayStart(new Date());
        if (param.getPastDays() > 0) {
            Date earliest = WTCDateUtils.addDays(today, -param.getPastDays());
            if (WTCDateUtils.getDayStart(start).before(earliest)) {
                return Tuples.of(Boolean.FALSE, ResManager.loadKDString("{0}的开始日期不能早于{1}。", "WtcTimeRangeControlService_0",
                        PROJECT, billName, WTCDateUtils.date2Str(earliest, "yyyy-MM-dd")));
            }
        }
        if (param.getFutureDays() > 0) {
            Date latest = WTCDateUtils.addDays(today, param.getFutureDays());
            if (WTCDateUtils.getDayStart(end).after(latest)) {
                return Tuples.of(Boolean.FALSE, ResManager.loadKDString("{0}的结束日期不能晚于{1}。", "WtcTimeRangeControlService_1",
                        PROJECT, billName, WTCDateUtils.date2Str(latest, "yyyy-MM-dd")));
            }
        }
        long typeId = WTCDynamicObjectUtils.getBaseDataId(entity, "busitriptype");
        if (typeId != 0L) {
            DynamicObject type = new HRBaseServiceHelper(BustripEntityCheckService.ENTITY_TRAVEL_TYPE).loadSingle(typeId);
            WtcTimeRangeBtnTypeEnum method = entity.containsProperty("startmethod")
                    ? WtcTimeRangeBtnTypeEnum.getEnumByValue(entity.getString("startmethod")) : null;
            if (type != null && method != null && !allows(type.getString("applytimetype"), method)) {
                return Tuples.of(Boolean.FALSE, getDisableTip(billName));
            }
        }
        return Tuples.of(Boolean.TRUE, null);
    }

    /** The tip the control shows on a period that may not be applied for. */
    public String getDisableTip(String billName) {
        return ResManager.loadKDString("所选时段不可申请{0}。", "WtcTimeRangeControlService_2", PROJECT, billName);
    }

    /**
     * Fills the control arguments from the type row (param's entity, typeId): the allowed option
     * codes (param's apply-time-type field, comma separated, empty for all) and the minute step
     * (param's jump-step field). The options become the original ones when the type allows them,
     * else whole days, else its first allowed option; missing dates are taken from the original times; a missing
     * mode becomes edit.
     */
    public void setApplyTimeTypeData(ApplyTimeTypeParam param, WtcTimeRangeArgsModel args) {
        String applyTimeType = "";
        int minuteStep = DEFAULT_MINUTE_STEP;
        if (param.getTypeId() != null && param.getTypeId() != 0L && param.getEntity() != null) {
            DynamicObject type = new HRBaseServiceHelper(param.getEntity()).loadSingle(param.getTypeId());
            if (type != null) {
                applyTimeType = param.getApplyTimeTypeField() == null ? "" : type.getString(param.getApplyTimeTypeField());
                int step = param.getJumpStepField() == null ? 0 : type.getInt(param.getJumpStepField());
                minuteStep = step > 0 ? step : DEFAULT_MINUTE_STEP;
            }
        }
        args.setApplyTimeType(applyTimeType == null ? "" : applyTimeType);
        args.setMinuteStep(minuteStep);
        args.setDisableTip(param.getDisableTip());
        if (args.getType() == null) {
            args.setType(WtcTimeRangeTypeEnum.EDIT.value);
        }
        WtcTimeRangeBtnTypeEnum startMethod = pick(applyTimeType, param.getOriStartBtnTypeEnum());
        WtcTimeRangeBtnTypeEnum endMethod = pick(applyTimeType, param.getOriEndBtnTypeEnum());
        if (!WtcTimeRangeBtnTypeEnum.validBtnPair(startMethod.value, endMethod.value)) {
            endMethod = startMethod.isHalf() ? WtcTimeRangeBtnTypeEnum.HALF_DOWN : startMethod;
        }
        args.setStartMethod(startMethod.code);
        args.setEndMethod(endMethod.code);
        args.setDefaultStartTime(param.getOriStartTime());
        args.setDefaultEndTime(param.getOriEndTime());
        if (args.getDate() == null) {
            String pattern = startMethod == WtcTimeRangeBtnTypeEnum.CUSTOM ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd";
            List<String> dates = new ArrayList<>(2);
            dates.add(WTCDateUtils.date2Str(param.getOriStartTime(), pattern));
            dates.add(WTCDateUtils.date2Str(param.getOriEndTime(), pattern));
            args.setDate(dates);
        }
    }

    /**
     * True when applyTimeType (option codes, comma separated) is empty or lists the option.
     */
    public static boolean allows(String applyTimeType, WtcTimeRangeBtnTypeEnum method) {
        if (applyTimeType == null || applyTimeType.trim().isEmpty()) {
            return true;
        }
        List<String> codes = Arrays.asList(applyTimeType.replace(" ", "").split(","));
        // The half-day options come as a pair: allowing one allows the other.
        if (method.isHalf()) {
            return codes.contains(WtcTimeRangeBtnTypeEnum.HALF_UP.value) || codes.contains(WtcTimeRangeBtnTypeEnum.HALF_DOWN.value);
        }
        return codes.contains(method.value);
    }

    /** The original option when allowed, else whole days when allowed, else the first allowed option. */
    private static WtcTimeRangeBtnTypeEnum pick(String applyTimeType, WtcTimeRangeBtnTypeEnum original) {
        if (original != null && allows(applyTimeType, original)) {
            return original;
        }
        if (allows(applyTimeType, WtcTimeRangeBtnTypeEnum.DAY)) {
            return WtcTimeRangeBtnTypeEnum.DAY;
        }
        for (WtcTimeRangeBtnTypeEnum method : WtcTimeRangeBtnTypeEnum.values()) {
            if (allows(applyTimeType, method)) {
                return method;
            }
        }
        return WtcTimeRangeBtnTypeEnum.DAY;
    }
}
