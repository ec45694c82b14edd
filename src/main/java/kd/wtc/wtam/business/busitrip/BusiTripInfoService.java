/*
 * Service behind the trip dialogs. It builds the INIT payload of the time-range control from a
 * trip period: the control's mode, the start and end options (whole days when none is set) and the
 * two dates as text, custom times with their time of day, or nulls when the period is empty.
 */
package kd.wtc.wtam.business.busitrip;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import kd.wtc.wtam.common.model.BusiInfoModel;
import kd.wtc.wtbs.common.enums.wtctimerange.WtcTimeRangeBtnTypeEnum;
import kd.wtc.wtbs.common.enums.wtctimerange.WtcTimeRangeEventEnum;
import kd.wtc.wtbs.common.enums.wtctimerange.WtcTimeRangeTypeEnum;
import kd.wtc.wtbs.common.model.wtctimerange.WtcTimeRangeArgsModel;
import kd.wtc.wtbs.common.model.wtctimerange.WtcTimeRangeModel;

/**
 * 出差信息服务
 */
public final class BusiTripInfoService {

    private BusiTripInfoService() {
    }

    /**
     * 初始化时间控件
     */
    public static WtcTimeRangeModel initWtcTimeRangeModel(BusiInfoModel busiInfoModel, WtcTimeRangeTypeEnum typeEnum) {
        WtcTimeRangeArgsModel args = new WtcTimeRangeArgsModel();
        args.setType(typeEnum.value);
        int startMethod = busiInfoModel.getStartMethod() == null ? WtcTimeRangeBtnTypeEnum.DAY.code : busiInfoModel.getStartMethod();
        int endMethod = busiInfoModel.getEndMethod() == null ? WtcTimeRangeBtnTypeEnum.DAY.code : busiInfoModel.getEndMethod();
        args.setStartMethod(startMethod);
        args.setEndMethod(endMethod);
        String pattern = startMethod == WtcTimeRangeBtnTypeEnum.CUSTOM.code ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd";
        args.setDate(Arrays.asList(format(busiInfoModel.getStartDate(), pattern), format(busiInfoModel.getEndDate(), pattern)));
        WtcTimeRangeModel model = new WtcTimeRangeModel();
        model.setEvent(WtcTimeRangeEventEnum.INIT.value);
        model.setArgs(args);
        return model;
    }

    private static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }
}
