/*
 * Service behind the batch trip info dialog. Opened to edit a bill row, the dialog is filled from
 * the serialized bill it was given ("sourcedataentity") and the row index ("entryCurrentRowIndex"):
 * the trip fields of the row's first sub-row go to the header, the row's attendance file becomes
 * the one row of the dialog, and the time-range control shows the period. The date rule asks for a
 * start and an end whose options match, with the start not after the end.
 */
package kd.wtc.wtam.business.busitrip.batch;

import java.util.Date;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.wtc.wtam.business.busitrip.BusiTripInfoService;
import kd.wtc.wtam.common.model.BusiInfoModel;
import kd.wtc.wtbs.common.enums.wtctimerange.WtcTimeRangeBtnTypeEnum;
import kd.wtc.wtbs.common.enums.wtctimerange.WtcTimeRangeTypeEnum;
import kd.wtc.wtbs.common.model.BillResponse;
import kd.wtc.wtbs.common.util.WTCDateUtils;

/**
 * 批量出差明细服务
 */
public class BatchBusiInfoService {

    private static final String PROJECT = "wtc-wtam-business";

    /**
     * 明细表头的出差字段，取自单据行的第一条子分录
     */
    private static final String[] TRIP_FIELDS = {"busitriptype", "startdate", "enddate", "startmethod", "endmethod",
        "unit", "applytime", "desc"};

    /**
     * 修改明细时初始化界面
     */
    public void initEditBusiInfoForm(IFormView view) {
        FormShowParameter parameter = view.getFormShowParameter();
        Object rowIndex = parameter.getCustomParam("entryCurrentRowIndex");
        DynamicObject bill = (DynamicObject) SerializationUtils.deSerializeFromBase64(parameter.getCustomParam("sourcedataentity"));
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").get(Integer.parseInt(String.valueOf(rowIndex)));
        DynamicObjectCollection subRows = row.getDynamicObjectCollection("subentryentity");
        IDataModel model = view.getModel();
        model.beginInit();
        if (!subRows.isEmpty()) {
            for (String field : TRIP_FIELDS) {
                model.setValue(field, subRows.get(0).get(field));
            }
        }
        model.deleteEntryData("entryentity");
        model.setValue("attfilebasef7", row.get("attfilebasef7"), model.createNewEntryRow("entryentity"));
        model.endInit();
        BusiInfoModel busiInfoModel = new BusiInfoModel();
        busiInfoModel.setStartDate((Date) model.getValue("startdate"));
        busiInfoModel.setEndDate((Date) model.getValue("enddate"));
        busiInfoModel.setStartMethod(methodOf(model.getValue("startmethod")).code);
        busiInfoModel.setEndMethod(methodOf(model.getValue("endmethod")).code);
        WtcTimeRangeTypeEnum type = parameter.getStatus() == OperationStatus.VIEW ? WtcTimeRangeTypeEnum.VIEW : WtcTimeRangeTypeEnum.EDIT;
        ((CustomControl) view.getControl("wtctimerange")).setData(BusiTripInfoService.initWtcTimeRangeModel(busiInfoModel, type));
    }

    /**
     * 校验日期规则
     * Half days on one day cannot run from the afternoon to the morning; custom times must end after
     * they start.
     */
    public BillResponse checkDateRule(IDataModel model) {
        Date start = (Date) model.getValue("startdate");
        Date end = (Date) model.getValue("enddate");
        if (start == null || end == null) {
            return BillResponse.fail(ResManager.loadKDString("请填写出差开始时间和结束时间。", "BatchBusiInfoService_0", PROJECT));
        }
        WtcTimeRangeBtnTypeEnum startMethod = methodOf(model.getValue("startmethod"));
        WtcTimeRangeBtnTypeEnum endMethod = methodOf(model.getValue("endmethod"));
        if (!WtcTimeRangeBtnTypeEnum.validBtnPair(startMethod.value, endMethod.value)) {
            return BillResponse.fail(ResManager.loadKDString("开始和结束的时段选项不匹配。", "BatchBusiInfoService_1", PROJECT));
        }
        boolean inOrder;
        if (startMethod == WtcTimeRangeBtnTypeEnum.CUSTOM) {
            inOrder = start.before(end);
        } else {
            Date startDay = WTCDateUtils.getZeroDate(start);
            Date endDay = WTCDateUtils.getZeroDate(end);
            inOrder = !startDay.after(endDay) && !(startDay.equals(endDay)
                    && startMethod == WtcTimeRangeBtnTypeEnum.HALF_DOWN && endMethod == WtcTimeRangeBtnTypeEnum.HALF_UP);
        }
        if (!inOrder) {
            return BillResponse.fail(ResManager.loadKDString("出差开始时间不能晚于结束时间。", "BatchBusiInfoService_2", PROJECT));
        }
        return BillResponse.success();
    }

    private static WtcTimeRangeBtnTypeEnum methodOf(Object value) {
        WtcTimeRangeBtnTypeEnum method = WtcTimeRangeBtnTypeEnum.getEnumByValue(value == null ? null : value.toString());
        return method == null ? WtcTimeRangeBtnTypeEnum.DAY : method;
    }
}
