/*
 * Form plugin that drives a custom time-range control for a business-trip entry and copies the
 * user's picks back into the model. Before binding, it builds an INIT payload for the control,
 * either from an entry passed in the show parameter or with empty dates and whole-day options. The
 * range-control service then fills apply-time-type data from the trip type, attendance file and
 * current start/end. Range-change events are parsed according to the start/end option codes and
 * written to date, option and display-string fields. Choose-time events look up the attendance
 * file's shift for the chosen day and send that day's start and end back to the control. Both date
 * formatters are instance state shared by these handlers.
 */
package kd.wtc.wtam.formplugin.web.busitripbill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.wtc.wtam.business.busitrip.BusiTripBillKDStringHelper;
import kd.wtc.wtbs.business.bill.WtcTimeRangeControlService;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.business.web.evaluation.EvaluationServiceHelper;
import kd.wtc.wtbs.common.bill.ApplyTimeTypeParam;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;
import kd.wtc.wtbs.common.enums.wtctimerange.WtcTimeRangeBtnTypeEnum;
import kd.wtc.wtbs.common.enums.wtctimerange.WtcTimeRangeEventEnum;
import kd.wtc.wtbs.common.enums.wtctimerange.WtcTimeRangeTypeEnum;
import kd.wtc.wtbs.common.model.evaluation.DutyShiftResponse;
import kd.wtc.wtbs.common.model.evaluation.Shift;
import kd.wtc.wtbs.common.model.shift.RefDateType;
import kd.wtc.wtbs.common.model.wtctimerange.WtcTimeRangeArgsModel;
import kd.wtc.wtbs.common.model.wtctimerange.WtcTimeRangeModel;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.WTCInteDateUtil;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.util.StringUtils;

/**
 * 出差时间段自定义控件插件
 */
public final class BusiTripInfoCustomPlugin extends HRDynamicFormBasePlugin {

    /**
     * Parser for option code 3, where the control sends a date with hours and minutes.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Parser for option codes 0, 1 and 2, where only the date part counts.
     */
    private SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy-MM-dd");

    private static final Log LOG = LogFactory.getLog(BusiTripInfoCustomPlugin.class);

    @Override
    public void beforeBindData(EventObject e) {
        CustomControl customControl = (CustomControl) this.getView().getControl("wtctimerange");
        WtcTimeRangeModel wtcTimeRangeModel = null;
        // The show parameter value is itself a JSON object that wraps a nested editentry object
        // holding the dates and option codes.
        JSONObject map = (JSONObject) this.getView().getFormShowParameter().getCustomParam("editentry");
        if (map != null) {
            JSONObject customParam = map.getJSONObject("editentry");
            int startMethod = customParam.getInteger("startmethod");
            int endMethod = customParam.getInteger("endmethod");
            String startDateStr = customParam.getString("startdate");
            String endDateStr = customParam.getString("enddate");
            wtcTimeRangeModel = this.initWtcTimeRangeModel(startDateStr, endDateStr, startMethod, endMethod);
        } else {
            // Without an entry, the control starts in edit mode with both options set to the DAY
            // code and a two-element list of nulls. This keeps the start at index 0 and the end at
            // index 1.
            wtcTimeRangeModel = new WtcTimeRangeModel();
            wtcTimeRangeModel.setEvent(WtcTimeRangeEventEnum.INIT.value);
            WtcTimeRangeArgsModel wtcTimeRangeArgsModel = new WtcTimeRangeArgsModel();
            wtcTimeRangeArgsModel.setType(WtcTimeRangeTypeEnum.EDIT.value);
            wtcTimeRangeArgsModel.setStartMethod(WtcTimeRangeBtnTypeEnum.DAY.code);
            wtcTimeRangeArgsModel.setEndMethod(WtcTimeRangeBtnTypeEnum.DAY.code);
            List<String> dates = new ArrayList<>();
            dates.add(null);
            dates.add(null);
            wtcTimeRangeArgsModel.setDate(dates);
            wtcTimeRangeModel.setArgs(wtcTimeRangeArgsModel);
        }
        if (wtcTimeRangeModel != null) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            long attFileBoId = dataEntity.getLong("attfile");
            Date startTime = dataEntity.getDate("startdate");
            Date endTime = dataEntity.getDate("enddate");
            WtcTimeRangeArgsModel args = wtcTimeRangeModel.getArgs();
            if (args == null) {
                args = new WtcTimeRangeArgsModel();
            }
            // The query links the trip type's apply-time-type and jump-step fields in
            // wtbd_traveltype to the attendance file and the entry's current start and end. It
            // also carries the start and end options translated from their codes, so the service
            // can restrict the control.
            long baseDataId = WTCDynamicObjectUtils.getBaseDataId(dataEntity, "busitriptype");
            ApplyTimeTypeParam query = new ApplyTimeTypeParam();
            query.setEntity("wtbd_traveltype");
            query.setApplyTimeTypeField("applytimetype");
            query.setJumpStepField("jumpstep");
            query.setTypeId(baseDataId);
            query.setAttFileBoId(attFileBoId);
            query.setOriStartTime(startTime);
            query.setOriEndTime(endTime);
            query.setOriStartBtnTypeEnum(WtcTimeRangeBtnTypeEnum.getEnumByCode(args.getStartMethod()));
            query.setOriEndBtnTypeEnum(WtcTimeRangeBtnTypeEnum.getEnumByCode(args.getEndMethod()));

            WtcTimeRangeControlService rangeControlService = WtcTimeRangeControlService.getInstance();
            // The disable tip text is chosen for the evection bill type.
            query.setDisableTip(rangeControlService.getDisableTip(BillTypeEnum.EVECTIONBILL.getBillName()));
            rangeControlService.setApplyTimeTypeData(query, args);
            // The control receives the model after the service has filled args in place.
            customControl.setData(wtcTimeRangeModel);
        }
    }

    private WtcTimeRangeModel initWtcTimeRangeModel(String startDateStr, String endDateStr, int startMethod, int endMethod) {
        WtcTimeRangeModel wtcTimeRangeModel = new WtcTimeRangeModel();
        WtcTimeRangeArgsModel args = new WtcTimeRangeArgsModel();
        // A view status makes the control read-only; any other status allows editing.
        if (this.getView().getFormShowParameter().getStatus() == OperationStatus.VIEW) {
            args.setType(WtcTimeRangeTypeEnum.VIEW.value);
        } else {
            args.setType(WtcTimeRangeTypeEnum.EDIT.value);
        }
        List<String> dates = new ArrayList<>();
        args.setStartMethod(startMethod);
        args.setEndMethod(endMethod);
        dates.add(startDateStr);
        dates.add(endDateStr);
        args.setDate(dates);
        wtcTimeRangeModel.setEvent(WtcTimeRangeEventEnum.INIT.value);
        wtcTimeRangeModel.setArgs(args);
        return wtcTimeRangeModel;
    }

    @Override
    public void customEvent(CustomEventArgs args) {
        String key = args.getEventName();
        String eventArgs = args.getEventArgs();
        // Only RANGE_CHANGE and SET_CHOOSE_TIME are handled; other event names are ignored.
        if (StringUtils.equals(key, WtcTimeRangeEventEnum.RANGE_CHANGE.value)) {
            // 解析参数
            WtcTimeRangeArgsModel timeRangeArgsModel = JSONObject.parseObject(eventArgs, WtcTimeRangeArgsModel.class);
            List<String> dates = timeRangeArgsModel.getDate();
            int startMethod = timeRangeArgsModel.getStartMethod();
            int endMethod = timeRangeArgsModel.getEndMethod();
            // The control sends the start at index 0 and the end at index 1.
            String startDateStr = dates.get(0);
            String endDateStr = dates.get(1);
            // 初始化
            this.getModel().setValue("startdate", null);
            this.getModel().setValue("enddate", null);
            Date startDate = null;
            Date endDate = null;
            if (HRStringUtils.isNotEmpty(startDateStr) && HRStringUtils.isNotEmpty(endDateStr)) {
                // Codes 0 and 1 are the morning and afternoon halves. For example, start 0 and end
                // 1 store both dates at midnight and display each date with the morning or
                // afternoon suffix.
                if ((startMethod == 0 || startMethod == 1) && (endMethod == 0 || endMethod == 1)) {
                    // 开始和结束选项为 上半天（0），下半天（1）
                    try {
                        // 保存的值是日期
                        startDate = simpleDateFormat2.parse(startDateStr);
                        endDate = simpleDateFormat2.parse(endDateStr);
                        // 上半天、下半天的显示文字
                        String starttimeAreaStr = startMethod == 0 ? BusiTripBillKDStringHelper.dayUp() : BusiTripBillKDStringHelper.dayDown();
                        String endtimeAreaStr = endMethod == 0 ? BusiTripBillKDStringHelper.dayUp() : BusiTripBillKDStringHelper.dayDown();
                        // 重新格式化
                        startDateStr = WTCInteDateUtil.formatDateBySysTzAndUserFmt(startDate);
                        endDateStr = WTCInteDateUtil.formatDateBySysTzAndUserFmt(endDate);
                        startDateStr = startDateStr + starttimeAreaStr;
                        endDateStr = endDateStr + endtimeAreaStr;
                    } catch (ParseException e) {
                        LOG.warn("自定义控件交互错误。");
                    }
                } else if (startMethod == 2 && endMethod == 2) {
                    // 开始和结束选项均为2，只用到了日期
                    try {
                        // 保存的值是日期
                        startDate = simpleDateFormat2.parse(startDateStr);
                        endDate = simpleDateFormat2.parse(endDateStr);
                        // 重新格式化
                        startDateStr = WTCInteDateUtil.formatDateBySysTzAndUserFmt(startDate);
                        endDateStr = WTCInteDateUtil.formatDateBySysTzAndUserFmt(endDate);
                    } catch (ParseException e) {
                        LOG.warn("自定义控件交互错误。");
                    }
                } else if (startMethod == 3 && endMethod == 3) {
                    // 开始和结束选项均为3，用到了日期和时间
                    try {
                        // 保存的值是日期时间
                        startDate = simpleDateFormat.parse(startDateStr);
                        endDate = simpleDateFormat.parse(endDateStr);
                        // 重新格式化
                        startDateStr = WTCInteDateUtil.formatBySysTzAndUserFmt(startDate);
                        endDateStr = WTCInteDateUtil.formatBySysTzAndUserFmt(endDate);
                    } catch (ParseException e) {
                        LOG.warn("自定义控件交互错误。");
                    }
                }
                // 重新保存
                this.getModel().setValue("startmethod", String.valueOf(startMethod));
                this.getModel().setValue("endmethod", String.valueOf(endMethod));
                this.getModel().setValue("startdate", startDate);
                this.getModel().setValue("enddate", endDate);
                this.getModel().setValue("startdatestr", startDateStr);
                this.getModel().setValue("enddatestr", endDateStr);
            }
        } else {
            // equalsAny with a single candidate acts as plain equality.
            if (StringUtils.equalsAny(key, WtcTimeRangeEventEnum.SET_CHOOSE_TIME.value)) {
                customEventOfChooseTime(eventArgs);
            }
        }
    }

    /**
     * 根据排班带入所选日期的开始、结束时间。
     */
    private void customEventOfChooseTime(String eventArgs) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        List<Long> attFileBaseBoIds = Lists.newArrayList(dataEntity.getLong("attfile"));
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        String rosterDateStr = jsonObject.getString("date");
        // Only the first ten characters of the trimmed date, the yyyy-MM-dd part, are kept;
        // shorter or empty input is logged and ignored.
        if (StringUtils.isNotEmpty(rosterDateStr) && rosterDateStr.trim().length() >= 10) {
            rosterDateStr = rosterDateStr.trim().substring(0, 10);
        } else {
            LOG.info("日期格式不正确.");
            return;
        }
        // 查询日期及 startDate、endDate
        Date startDate;
        try {
            startDate = WTCDateUtils.parseDate(rosterDateStr, "yyyy-MM-dd");
        } catch (ParseException e) {
            LOG.warn("日期格式不正确！{}", rosterDateStr);
            return;
        }
        Date endDate = startDate;
        //调评估的接口
        DutyShiftResponse shiftResponse = EvaluationServiceHelper.getDutyShiftsByAttFileBoId(attFileBaseBoIds, startDate, endDate);
        // When no shift exists for the day, nothing is sent to the control and only a log entry is
        // written.
        Shift shift = shiftResponse.getCurrShiftHis(dataEntity.getLong("attfile"), startDate).orElse(null);
        if (shift != null) {
            String startDateStr;
            String endDateStr;
            boolean offNonPlan = shift.getOffNonPlan();
            // An off-non-plan shift yields the whole day, from 00:00:00 to 23:59:00.
            if (offNonPlan) {
                startDateStr = WTCDateUtils.date2Str(startDate, "yyyy-MM-dd") + " 00:00:00";
                endDateStr = WTCDateUtils.date2Str(startDate, "yyyy-MM-dd") + " 23:59:00";
            } else {
                startDate = WTCDateUtils.getDate(startDate, shift.getLastShiftStartDate());
                // When the last shift ends on the next day, the end date first moves one day
                // forward so that an overnight shift ends on the following day.
                if (StringUtils.equals(RefDateType.NEXTDAY.code, shift.getLastRefEndDay())) {
                    endDate = WTCDateUtils.addDays(endDate, 1);
                }
                endDate = WTCDateUtils.getDate(endDate, shift.getLastShiftEndDate());

                startDateStr = WTCDateUtils.date2Str(startDate, "yyyy-MM-dd HH:mm:ss");
                endDateStr = WTCDateUtils.date2Str(endDate, "yyyy-MM-dd HH:mm:ss");
            }
            // The response echoes the request's type and adds a timestamp. It returns the trimmed
            // day as owndate and sends start then end in yyyy-MM-dd HH:mm:ss, matching the
            // control's date order.
            Map<String, Object> returnMap = Maps.newHashMap();
            returnMap.put("event", WtcTimeRangeEventEnum.CHOOSE_TIME_RESPONSE.value);
            returnMap.put("timestamp", System.currentTimeMillis());
            returnMap.put("type", jsonObject.getString("type"));
            // 返回所选日期
            returnMap.put("owndate", rosterDateStr);
            List<String> argsList = Lists.newArrayList(startDateStr, endDateStr);
            returnMap.put("args", argsList);
            CustomControl customControl = (CustomControl) this.getView().getControl("wtctimerange");
            customControl.setData(returnMap);
        } else {
            LOG.info("根据日期未查询到排班：startDate：{},attFileBaseBoIds:{}", startDate, attFileBaseBoIds);
        }
    }

}
