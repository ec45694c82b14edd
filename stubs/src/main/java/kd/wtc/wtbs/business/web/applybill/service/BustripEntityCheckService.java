// Stand-in for the vendor's checks of one trip row: dates, trip-type settings and applied time, change rules.
package kd.wtc.wtbs.business.web.applybill.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.attfile.AttFileQueryService;
import kd.wtc.wtbs.business.bill.WtcTimeRangeControlService;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.common.enums.ApplyBillCheckEnum;
import kd.wtc.wtbs.common.enums.bill.unify.UnifyBillEnum;
import kd.wtc.wtbs.common.enums.wtctimerange.WtcTimeRangeBtnTypeEnum;
import kd.wtc.wtbs.common.model.BillResponse;
import kd.wtc.wtbs.common.model.bill.BillApplyTimeResult;
import kd.wtc.wtbs.common.model.bill.BillSystemParam;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.common.util.SystemParamQueryUtil;
import kd.wtc.wtbs.common.util.WTCDateUtils;

public class BustripEntityCheckService extends BillEntityCheckService {

    public static final String ENTITY_TRAVEL_TYPE = "wtbd_traveltype";
    /** trip-type unit of days; any other unit counts hours */
    public static final String UNIT_DAY = "A";
    private static final String ENTRY_KEY = "entryentity";
    /** the trip-type flags that make a row field required, in the order getMustInput lists them */
    private static final String[] MUST_INPUT_FLAGS = {"isreasonrequired", "isvehicle", "isplace", "isneedenclosure"};

    private boolean flagByBusTrip;
    private DynamicObject travelType;

    /**
     * billEnum and extParams name the bill kind and extra options; the stand-in checks trips only
     * and takes no options.
     */
    public BustripEntityCheckService(long attFileBoId, UnifyBillEnum billEnum, ApplyBillCheckEnum checkEnum,
                                     DynamicObject entryDy, UnifyBillApplyAttr applyAttr, Map<String, Object> extParams) {
        super(attFileBoId, checkEnum, entryDy, applyAttr);
    }

    public static BustripEntityCheckService createService(long attFileBoId, ApplyBillCheckEnum checkEnum,
                                                          DynamicObject entryDy, Boolean needCheckAttFileAuth,
                                                          UnifyBillApplyAttr applyAttr) {
        BustripEntityCheckService service = new BustripEntityCheckService(attFileBoId, UnifyBillEnum.TP, checkEnum,
                entryDy, applyAttr, null);
        service.setNeedCheckAttFileAuth(needCheckAttFileAuth);
        return service;
    }

    /**
     * true: checkBaseSet also looks for saved bills of the same attendance file whose trips overlap
     * this row, and reports them as a message of a successful result.
     */
    public void setFlagByBusTrip(boolean flagByBusTrip) {
        this.flagByBusTrip = flagByBusTrip;
    }

    /**
     * Checks the row's period: both dates set, a matching option pair, start not after end (before
     * end for custom times; on one day the afternoon half cannot end in the morning), and every day
     * inside the attendance file's validity. The data of a success is the date the trip belongs
     * to: the day of its start.
     */
    public BillResponse checkStartDateAndEndDate() {
        if (entryDy == null || entryDy.getDate("startdate") == null || entryDy.getDate("enddate") == null) {
            return BillResponse.fail(ResManager.loadKDString("请填写日期范围。", "BustripEntityCheckService_0", PROJECT));
        }
        Date start = entryDy.getDate("startdate");
        Date end = entryDy.getDate("enddate");
        WtcTimeRangeBtnTypeEnum startMethod = methodOf(entryDy.getString("startmethod"));
        WtcTimeRangeBtnTypeEnum endMethod = methodOf(entryDy.getString("endmethod"));
        if (!WtcTimeRangeBtnTypeEnum.validBtnPair(startMethod.value, endMethod.value)) {
            return BillResponse.fail(ResManager.loadKDString("开始和结束的时段选项不匹配。", "BustripEntityCheckService_1", PROJECT));
        }
        boolean inOrder;
        if (startMethod == WtcTimeRangeBtnTypeEnum.CUSTOM) {
            inOrder = start.before(end);
        } else {
            Date startDay = WTCDateUtils.getDayStart(start);
            Date endDay = WTCDateUtils.getDayStart(end);
            inOrder = !startDay.after(endDay) && !(startDay.equals(endDay)
                    && startMethod == WtcTimeRangeBtnTypeEnum.HALF_DOWN && endMethod == WtcTimeRangeBtnTypeEnum.HALF_UP);
        }
        if (!inOrder) {
            return BillResponse.fail(ResManager.loadKDString("开始时间必须早于结束时间。", "BustripEntityCheckService_2", PROJECT));
        }
        DynamicObject attFile = AttFileQueryService.loadCurrent(attFileBoId);
        if (attFile == null) {
            return BillResponse.fail(ResManager.loadKDString("考勤档案不存在。", "BillEntityCheckService_1", PROJECT));
        }
        if (!AttFileQueryService.isValidOn(attFile, WTCDateUtils.getDayStart(start))
                || !AttFileQueryService.isValidOn(attFile, WTCDateUtils.getDayStart(end))) {
            return BillResponse.fail(ResManager.loadKDString("出差时段超出考勤档案的有效期。", "BustripEntityCheckService_3", PROJECT));
        }
        return BillResponse.success(WTCDateUtils.getDayStart(start));
    }

    /**
     * Checks the row against its trip type and computes the applied time. Fails on a bad period
     * (see checkStartDateAndEndDate), a missing, unknown or disabled type, a type the attendance
     * file may not use (when checks are strict), options the type does not allow, a time of 0 or
     * a time outside the type's minimum and maximum. The data of a success is the
     * BillApplyTimeResult: whole and half days count 1 and 0.5 days, custom times count their
     * hours; the system parameter "dayhours" converts between days and hours.
     */
    public BillResponse checkBaseSet() {
        BillResponse dateResponse = checkStartDateAndEndDate();
        if (!dateResponse.isSuccess()) {
            return dateResponse;
        }
        long typeId = WTCDynamicObjectUtils.getBaseDataId(entryDy, "busitriptype");
        if (typeId == 0L) {
            return BillResponse.fail(ResManager.loadKDString("请选择出差类型。", "BustripEntityCheckService_4", PROJECT));
        }
        DynamicObject type = getTravelType();
        if (type == null) {
            return BillResponse.fail(ResManager.loadKDString("出差类型不存在。", "BustripEntityCheckService_5", PROJECT));
        }
        String typeName = type.getString("name");
        if ("0".equals(type.getString("enable"))) {
            return BillResponse.fail(ResManager.loadKDString("出差类型“{0}”已禁用。", "BustripEntityCheckService_6", PROJECT, typeName));
        }
        BillSystemParam param = SystemParamQueryUtil.getBillSystemParam();
        if (param.isStrictCheck() && !TpApplyService.getEnumTypeIdSet(attFileBoId, applyAttr).contains(typeId)) {
            return BillResponse.fail(ResManager.loadKDString("该考勤档案不可申请出差类型“{0}”。", "BustripEntityCheckService_7", PROJECT, typeName));
        }
        WtcTimeRangeBtnTypeEnum startMethod = methodOf(entryDy.getString("startmethod"));
        WtcTimeRangeBtnTypeEnum endMethod = methodOf(entryDy.getString("endmethod"));
        String applyTimeType = type.getString("applytimetype");
        if (!WtcTimeRangeControlService.allows(applyTimeType, startMethod) || !WtcTimeRangeControlService.allows(applyTimeType, endMethod)) {
            return BillResponse.fail(ResManager.loadKDString("出差类型“{0}”不可按所选时段选项申请。", "BustripEntityCheckService_8", PROJECT, typeName));
        }

        BigDecimal dayHours = param.getDayHours();
        BigDecimal days;
        BigDecimal hours;
        Date start = entryDy.getDate("startdate");
        Date end = entryDy.getDate("enddate");
        if (startMethod == WtcTimeRangeBtnTypeEnum.CUSTOM) {
            hours = BigDecimal.valueOf(end.getTime() - start.getTime()).divide(BigDecimal.valueOf(3600000L), 6, RoundingMode.HALF_UP);
            days = hours.divide(dayHours, 6, RoundingMode.HALF_UP);
        } else {
            long wholeDays = WTCDateUtils.daysBetween(start, end) + 1;
            days = BigDecimal.valueOf(wholeDays);
            BigDecimal half = new BigDecimal("0.5");
            if (startMethod == WtcTimeRangeBtnTypeEnum.HALF_DOWN) {
                days = days.subtract(half);
            }
            if (endMethod == WtcTimeRangeBtnTypeEnum.HALF_UP) {
                days = days.subtract(half);
            }
            hours = days.multiply(dayHours);
        }
        String unit = type.getString("unit");
        boolean byDay = unit == null || unit.isEmpty() || UNIT_DAY.equals(unit);
        unit = byDay ? UNIT_DAY : unit;
        BigDecimal timeByUnit = (byDay ? days : hours).setScale(2, RoundingMode.HALF_UP);
        BigDecimal otherTime = (byDay ? hours : days).setScale(2, RoundingMode.HALF_UP);
        String unitName = byDay ? ResManager.loadKDString("天", "BustripEntityCheckService_9", PROJECT)
                : ResManager.loadKDString("小时", "BustripEntityCheckService_10", PROJECT);
        if (timeByUnit.signum() <= 0) {
            return BillResponse.fail(ResManager.loadKDString("申请时长必须大于0。", "BustripEntityCheckService_11", PROJECT));
        }
        BigDecimal minTime = type.getBigDecimal("mintime");
        if (minTime != null && minTime.signum() > 0 && timeByUnit.compareTo(minTime) < 0) {
            return BillResponse.fail(ResManager.loadKDString("出差类型“{0}”的申请时长不能少于{1}。", "BustripEntityCheckService_12", PROJECT,
                    typeName, minTime.stripTrailingZeros().toPlainString() + unitName));
        }
        BigDecimal maxTime = type.getBigDecimal("maxtime");
        if (maxTime != null && maxTime.signum() > 0 && timeByUnit.compareTo(maxTime) > 0) {
            return BillResponse.fail(ResManager.loadKDString("出差类型“{0}”的申请时长不能超过{1}。", "BustripEntityCheckService_13", PROJECT,
                    typeName, maxTime.stripTrailingZeros().toPlainString() + unitName));
        }
        BillApplyTimeResult result = new BillApplyTimeResult(timeByUnit, otherTime, unit, timeByUnit.toPlainString() + unitName);
        BillResponse response = BillResponse.success(result);
        if (flagByBusTrip) {
            String overlapBillNo = findOverlappingSavedBill();
            if (overlapBillNo != null) {
                response.addMessage(ResManager.loadKDString("该时段与已保存的出差单{0}重叠。", "BustripEntityCheckService_14", PROJECT, overlapBillNo));
            }
        }
        return response;
    }

    /**
     * The row fields the trip type makes required: any of "isreasonrequired", "isvehicle",
     * "isplace" and "isneedenclosure" whose flag is set on the type. Empty without a type.
     */
    public List<String> getMustInput() {
        List<String> mustInput = new ArrayList<>(MUST_INPUT_FLAGS.length);
        DynamicObject type = getTravelType();
        if (type == null) {
            return mustInput;
        }
        for (String flag : MUST_INPUT_FLAGS) {
            if (type.getBoolean(flag)) {
                mustInput.add(flag);
            }
        }
        return mustInput;
    }

    /**
     * The change rule of the row's trip type: the row of the attendance file's trip plan for that
     * type, when it allows changes (fields "istypechange", "isvehicle", "isdestination"). Null
     * when there is none.
     */
    public DynamicObject getMatchChangeSet() {
        long typeId = WTCDynamicObjectUtils.getBaseDataId(entryDy, "busitriptype");
        DynamicObject planEntry = TpApplyService.getPlanEntry(attFileBoId, typeId);
        return planEntry != null && planEntry.getBoolean("allowchange") ? planEntry : null;
    }

    /**
     * Checks an edited trip (edited) against this service's row, the original: the original's type
     * must allow changes, and a changed type, travel tool or place must be allowed by the rule.
     */
    public BillResponse checkChangeSet(DynamicObject edited) {
        DynamicObject rule = getMatchChangeSet();
        if (rule == null) {
            return BillResponse.fail(ResManager.loadKDString("该出差类型不允许变更。", "BustripEntityCheckService_15", PROJECT));
        }
        if (WTCDynamicObjectUtils.getBaseDataId(entryDy, "busitriptype") != WTCDynamicObjectUtils.getBaseDataId(edited, "busitriptype")
                && !rule.getBoolean("istypechange")) {
            return BillResponse.fail(ResManager.loadKDString("不允许变更出差类型。", "BustripEntityCheckService_16", PROJECT));
        }
        if (WTCDynamicObjectUtils.getBaseDataId(entryDy, "traveltool") != WTCDynamicObjectUtils.getBaseDataId(edited, "traveltool")
                && !rule.getBoolean("isvehicle")) {
            return BillResponse.fail(ResManager.loadKDString("不允许变更交通工具。", "BustripEntityCheckService_17", PROJECT));
        }
        boolean placeChanged = WTCDynamicObjectUtils.getBaseDataId(entryDy, "to") != WTCDynamicObjectUtils.getBaseDataId(edited, "to")
                || WTCDynamicObjectUtils.getBaseDataId(entryDy, "from") != WTCDynamicObjectUtils.getBaseDataId(edited, "from");
        if (placeChanged && !rule.getBoolean("isdestination")) {
            return BillResponse.fail(ResManager.loadKDString("不允许变更出发地或目的地。", "BustripEntityCheckService_18", PROJECT));
        }
        return BillResponse.success();
    }

    private DynamicObject getTravelType() {
        long typeId = WTCDynamicObjectUtils.getBaseDataId(entryDy, "busitriptype");
        if (typeId == 0L) {
            return null;
        }
        if (travelType == null || travelType.getLong("id") != typeId) {
            travelType = new HRBaseServiceHelper(ENTITY_TRAVEL_TYPE).loadSingle(typeId);
        }
        return travelType;
    }

    /**
     * The bill number of a saved bill of the same attendance file with a trip that is not cancelled
     * and overlaps this row; null when there is none. The bill under check (same id or bill number),
     * the bills it changes, and saved versions of its own rows (same row id) are left out.
     */
    private String findOverlappingSavedBill() {
        if (applyAttr == null || applyAttr.getEntityNumber() == null) {
            return null;
        }
        long[] self = BustripBillPeriodService.interval(entryDy.getDate("startdate"), entryDy.getDate("enddate"),
                entryDy.getString("startmethod"), entryDy.getString("endmethod"));
        if (self == null) {
            return null;
        }
        Set<Long> ownBillIds = new HashSet<>();
        Set<Long> ownRowIds = new HashSet<>();
        String ownBillNo = null;
        DynamicObject ownBill = applyAttr.getBillEntityCheckContext() == null ? null : applyAttr.getBillEntityCheckContext().getBillDy();
        if (ownBill != null) {
            for (String field : new String[]{"id", "parent", "originalid"}) {
                ownBillIds.add(WTCDynamicObjectUtils.getBaseDataId(ownBill, field));
            }
            ownBillNo = ownBill.containsProperty("billno") ? ownBill.getString("billno") : null;
            if (ownBill.containsProperty(ENTRY_KEY)) {
                for (DynamicObject row : ownBill.getDynamicObjectCollection(ENTRY_KEY)) {
                    ownRowIds.add(row.getLong("id"));
                }
            }
        }
        ownRowIds.add(WTCDynamicObjectUtils.getBaseDataId(entryDy, "id"));
        DynamicObject[] bills = new HRBaseServiceHelper(applyAttr.getEntityNumber()).loadDynamicObjectArray(
                new QFilter[]{new QFilter(applyAttr.getAttFileField() + ".id", "=", attFileBoId)});
        for (DynamicObject bill : bills) {
            String billNo = bill.getString("billno");
            if (ownBillIds.contains(bill.getLong("id")) || billNo != null && !billNo.isEmpty() && billNo.equals(ownBillNo)) {
                continue;
            }
            for (DynamicObject row : bill.getDynamicObjectCollection(ENTRY_KEY)) {
                if (row.getBoolean("cancelstatus") || ownRowIds.contains(row.getLong("id"))) {
                    continue;
                }
                long[] other = BustripBillPeriodService.interval(row.getDate("startdate"), row.getDate("enddate"),
                        row.getString("startmethod"), row.getString("endmethod"));
                if (other != null && self[0] < other[1] && other[0] < self[1]) {
                    return billNo == null ? "" : billNo;
                }
            }
        }
        return null;
    }

    /** The option stored as value; whole days when none is stored. */
    static WtcTimeRangeBtnTypeEnum methodOf(String value) {
        WtcTimeRangeBtnTypeEnum method = WtcTimeRangeBtnTypeEnum.getEnumByValue(value);
        return method == null ? WtcTimeRangeBtnTypeEnum.DAY : method;
    }
}
