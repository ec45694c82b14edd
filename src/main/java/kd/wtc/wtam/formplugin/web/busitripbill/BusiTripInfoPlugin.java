/*
 * Drives a popup form that edits one business-trip row of a parent bill, either a new row or an
 * existing one passed in through custom parameters. When the form opens, beforeBindData and
 * setTripValue fill its model from the parameters and from the matching parent row. Changes to the
 * dates or the trip type run checks in BustripEntityCheckService against a copy of the parent bill
 * that getBillApplyAttr and setAttr build; the copy's target row carries this popup's current
 * values. Passing checks fill the trip time, unit and text fields and set which fields are
 * required. The "comf" operation re-runs the date, base-setting, change-limit, required-field and
 * overlap checks in beforeDoOperation, and afterDoOperation hands the data entity back to the
 * parent. In single-trip style, tips are shown on the parent view and the chosen trip type is
 * copied into the parent's first entry row.
 */
package kd.wtc.wtam.formplugin.web.busitripbill;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.CityEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.id.IDService;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.WtcTimeRangeControlService;
import kd.wtc.wtbs.business.web.applybill.service.BustripBillPeriodService;
import kd.wtc.wtbs.business.web.applybill.service.BustripEntityCheckService;
import kd.wtc.wtbs.business.web.applybill.service.TpApplyService;
import kd.wtc.wtbs.business.web.applybill.validation.utils.BillValidationUtils;
import kd.wtc.wtbs.common.bill.ApplyTimeTypeParam;
import kd.wtc.wtbs.common.enums.ApplyBillCheckEnum;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;
import kd.wtc.wtbs.common.enums.bill.unify.UnifyBillEnum;
import kd.wtc.wtbs.common.enums.wtctimerange.WtcTimeRangeBtnTypeEnum;
import kd.wtc.wtbs.common.enums.wtctimerange.WtcTimeRangeEventEnum;
import kd.wtc.wtbs.common.model.BillResponse;
import kd.wtc.wtbs.common.model.bill.BillApplyTimeResult;
import kd.wtc.wtbs.common.model.bill.BillEntryEntityVo;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillEntityCheckContext;
import kd.wtc.wtbs.common.model.wtctimerange.WtcTimeRangeArgsModel;
import kd.wtc.wtbs.common.model.wtctimerange.WtcTimeRangeModel;
import kd.wtc.wtbs.common.util.Tuples;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;

/**
 * 出差信息弹窗单据插件
 *
 */
public final class BusiTripInfoPlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener {
    /**
     * Only getParentViewWithPlugin writes to this log, when reading the parent view throws.
     */
    private static final Log LOG = LogFactory.getLog(BusiTripInfoPlugin.class);

    /**
     * Bound to the wtam_busitripbill entity; only the change-limit check in beforeDoOperation uses
     * it, to load the saved bill that holds the original entry.
     */
    private HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("wtam_busitripbill");

    /**
     * Stops the confirm button before its operation runs when the popup's current data falls
     * outside the controlled time range for business-trip bills.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);

        // The cast expects a Button source; registerListener adds a click listener only for btnok.
        Button button = (Button) evt.getSource();
        String operationKey = button.getOperationKey();
        // On failure the click is cancelled, so the comf operation and its checks in
        // beforeDoOperation never start, and the service's message is shown as a tip.
        if ("comf".equals(operationKey)) {
            Tuples.Tuple2<Boolean, String> passTimeCheck = WtcTimeRangeControlService.getInstance()
                    .passCheckTime(this.getModel().getDataEntity(true), ApplyBillCheckEnum.BUSTRIPFORM, BillTypeEnum.EVECTIONBILL.getBillName());
            if (!passTimeCheck.item1) {
                evt.setCancel(true);
                this.getView().showTipNotification(passTimeCheck.item2);
            }
        }
    }

    /**
     * Runs before the controls are bound, so the values set here show on first display.
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        // The editentry parameter is a wrapper: it holds a nested editentry object with the row
        // fields, plus rowindex, strapplytime and tripresontex at its top level. It is null when
        // the popup opens for a new row.
        JSONObject map = (JSONObject) this.getView().getFormShowParameter().getCustomParam("editentry");
        // The employee is always copied from the parameters, even when it is null.
        this.getModel().setValue("employee", this.getView().getFormShowParameter().getCustomParam("employee"));
        Object attFileBoId = this.getView().getFormShowParameter().getCustomParam("attfile");
        // setTripValue runs only when both the attendance file and editentry are present. The cast
        // expects the attfile parameter to have been stored as a Long.
        if (attFileBoId != null) {
            this.getModel().setValue("attfile", attFileBoId);
            if (map != null) {
                setTripValue(map, ((Long) attFileBoId).longValue());
            }
        }
    }

    /**
     * Runs after binding, when the values from beforeBindData are already in the model.
     */
    public void afterBindData(EventObject evt) {
        this.getView().getFormShowParameter().getStatus();
        setChangeVisible();
        // changecheck holds the id of the original parent entry as text, so it stays hidden in
        // every mode.
        this.getView().setVisible(Boolean.FALSE, new String[]{"changecheck"});
        // Stores this popup's page id in the parent page cache under tripInfoPageId, so the parent
        // can find this page later.
        getView().getParentView().getPageCache().put("tripInfoPageId", this.getView().getPageId());
        // Clears the modified flag, so the values filled in while opening do not count as user
        // edits.
        this.getModel().setDataChanged(false);
    }

    /**
     * Only in the change flow: it builds a check context with the popup's values and asks the
     * service for the change setting that matches the entry. isvehicle then enables the travel
     * tool, and isdestination enables both places. If nothing matches, the enabled state stays as
     * it is.
     */
    private void setChangeVisible() {
        if (!isfromChange()) {
            return;
        }
        Long attfile = this.getModel().getDataEntity().getLong("attfile");
        UnifyBillApplyAttr billApplyAttr = getBillApplyAttr(true);
        DynamicObject entryDy = billApplyAttr.getBillEntityCheckContext().getEntryDy();
        BustripEntityCheckService parentEntryCheck = new BustripEntityCheckService(attfile, UnifyBillEnum.TP
                , ApplyBillCheckEnum.BUSTRIPFORM, entryDy, billApplyAttr, null);
        DynamicObject matchChangeSet = parentEntryCheck.getMatchChangeSet();
        if (matchChangeSet!= null) {
            this.getView().setEnable(matchChangeSet.getBoolean("isvehicle"), new String[]{"traveltool"});
            this.getView().setEnable(matchChangeSet.getBoolean("isdestination"), new String[]{"to", "from"});
        }
    }

    /**
     * Returns null instead of throwing when the parent view cannot be read. getBillApplyAttr turns
     * that null into a reload-the-page business error.
     */
    private IFormView getParentViewWithPlugin() {
        IFormView parentView = null;
        try {
            parentView = this.getView().getParentView();
        } catch (Exception ex) {
            LOG.warn("【获取父页面VIEW】异常，ex");
        }
        return parentView;
    }

    /**
     * Copies the row fields from the nested JSON into the model. Reference fields arrive as
     * objects with an id, so getEntityId turns each one into a plain id, or null when it is
     * absent.
     */
    private void setTripValue(JSONObject map, long attfileBo) {
        JSONObject customParam = map.getJSONObject("editentry");
        Integer rowindex = map.getInteger("rowindex");
        Date startDate = customParam.getDate("startdate");
        String startDatestr = customParam.getString("startdatestr");
        Date endDate = customParam.getDate("enddate");
        String endDatestr = customParam.getString("enddatestr");
        String startMethod = customParam.getString("startmethod");
        String endMethod = customParam.getString("endmethod");
        Long tripTool = getEntityId(customParam, "traveltool");
        String unit = customParam.getString("unit");
        // strapplytime and tripresontex come from the outer wrapper object, not from the nested
        // row object.
        String strapplytime = map.getString("strapplytime");
        Date owndate = customParam.getDate("owndate");
        Long to = getEntityId(customParam, "to");
        Long from = getEntityId(customParam, "from");
        Long typeId = getEntityId(customParam, "busitriptype");
        Object tripResonTex = map.get("tripresontex");
        BigDecimal tripTime = customParam.getBigDecimal("triptime");
        // entryparentid is converted to text and stored in changecheck; beforeDoOperation and
        // beforeF7Select read it back as a long.
        Long entryParentId = customParam.getLong("entryparentid");

        this.getModel().setValue("startdate", startDate);
        this.getModel().setValue("startdatestr", startDatestr);
        this.getModel().setValue("enddate", endDate);
        this.getModel().setValue("enddatestr", endDatestr);
        this.getModel().setValue("startmethod", startMethod);
        this.getModel().setValue("endmethod", endMethod);
        this.getModel().setValue("owndate", owndate);
        this.getModel().setValue("traveltool", tripTool);
        this.getModel().setValue("busitriptype", typeId);
        this.getModel().setValue("to", to);
        this.getModel().setValue("from", from);
        this.getModel().setValue("tripresontex", tripResonTex);
        this.getModel().setValue("rowindex", rowindex);
        this.getModel().setValue("unit", unit);
        // When no display text was passed in, tranApplyTime builds one from the trip time and the
        // unit.
        this.getModel().setValue("strapplytime", tranApplyTime(strapplytime, unit, tripTime));
        this.getModel().setValue("triptime", tripTime);
        this.getModel().setValue("changecheck", entryParentId.toString());

        // This guard chain makes sure the parent has a model, a data entity, an entryentity
        // property and at least one row before any row is read.
        boolean entryIsNotEmpty = this.getView().getParentView() != null && this.getView().getParentView().getModel() != null
                && this.getView().getParentView().getModel().getDataEntity() != null
                && this.getView().getParentView().getModel().getDataEntity().containsProperty("entryentity")
                && WTCCollections.isNotEmpty(this.getView().getParentView().getModel().getEntryEntity("entryentity"));
        // rowindex is 1-based, and the parent row is copied only when it was passed as an Integer.
        boolean rowIndexIsNotNull = map.containsKey("rowindex") && map.get("rowindex") instanceof Integer;
        if (entryIsNotEmpty && rowIndexIsNotNull) {
            DynamicObjectCollection entryEntity = this.getView().getParentView().getModel().getEntryEntity("entryentity");
            // Example: a rowindex of 3 reads parent row index 2, and only when the parent has at
            // least 3 rows; otherwise nothing is copied.
            if (entryEntity.size() > map.getInteger("rowindex") - 1) {
                // The parent row's information is written into this popup's model on top of the
                // values set above.
                BillCommonService.writeInfo2Model(entryEntity.get(map.getInteger("rowindex") - 1), this.getModel().getDataEntity());
            }
        }

        // The parent is looked up by its page id without its plugins. If it is gone, the
        // base-setting check and the required-field flags are skipped.
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        if (parentView == null) {
            return;
        }

        // false means the context is built for normal checking, with this popup's values in the
        // target row of a copied parent bill.
        UnifyBillApplyAttr billApplyAttr = getBillApplyAttr(false);
        DynamicObject entryDy = billApplyAttr.getBillEntityCheckContext().getEntryDy();
        BustripEntityCheckService billCommonCheckHelper = new BustripEntityCheckService(attfileBo, UnifyBillEnum.TP
                , ApplyBillCheckEnum.BUSTRIPFORM, entryDy, billApplyAttr, null);
        // The required-field flags are applied only when the base settings check passes; on
        // failure the fields keep their current required marks.
        BillResponse billResponse = billCommonCheckHelper.checkBaseSet();
        if (billResponse.isSuccess()) {
            List<String> mustInput = billCommonCheckHelper.getMustInput();
            setBusiConfig(mustInput);
        }
    }

    /**
     * Keeps a passed display text. When it is empty, it builds the number and a unit label: unit
     * "A" gives the day label and any other unit gives the hour label. Example: 1.5 with unit "A"
     * gives 1.5 followed by the day label. A null tripTime is concatenated as the text "null".
     */
    private String tranApplyTime(String strapplytime, String unit, BigDecimal tripTime) {
        if (HRStringUtils.isEmpty(strapplytime)) {
            String unitStr = HRStringUtils.equals("A", unit)
                    ? ResManager.loadKDString("天", "BusiTripInfoPlugin_1", "wtc-wtam-formplugin")
                    : ResManager.loadKDString("小时", "BusiTripInfoPlugin_2", "wtc-wtam-formplugin");
            return tripTime + unitStr;
        }
        return strapplytime;
    }

    /**
     * Runs only when the comf operation was not cancelled by beforeDoOperation. It passes this
     * popup's whole data entity to the parent's close callback.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("comf".equals(operateKey)) {
            this.getView().returnDataToParent(this.getView().getModel().getDataEntity());
        }
    }

    /**
     * Maps the service's flag names to required marks. Both places share the isplace flag.
     * enclosuremode is stored as "1" when isneedenclosure is present and "0" otherwise.
     */
    private void setBusiConfig(List<String> list) {
        this.setMustInput("tripresontex", list.contains("isreasonrequired"));
        this.setMustInput("traveltool", list.contains("isvehicle"));
        this.setMustInput("to", list.contains("isplace"));
        this.setMustInput("from", list.contains("isplace"));

        this.getModel().setValue("enclosuremode", (list.contains("isneedenclosure")) ? "1" : "0");
    }

    /**
     * The parameter is a control key. The control is expected to be a field editor so its required
     * mark can be set.
     */
    private void setMustInput(String log, boolean isMustInput) {
        FieldEdit fieldEdit = this.getView().getControl(log);
        fieldEdit.setMustInput(isMustInput);
    }

    /**
     * Reacts to date and type edits by re-running the checks. The model values read below already
     * include the change that raised this event.
     */
    public void propertyChanged(PropertyChangedArgs changedArgs) {
        String name = changedArgs.getProperty().getName();
        long attfile = this.getModel().getDataEntity().getLong("attfile");
        Date startdate = this.getModel().getDataEntity().getDate("startdate");
        Date enddate = this.getModel().getDataEntity().getDate("enddate");
        DynamicObject busitriptype = this.getModel().getDataEntity().getDynamicObject("busitriptype");

        // Without the parent view none of the checks below run, so a change in a detached popup
        // updates only the field itself.
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        if (parentView == null) {
            return;
        }
        // 是否考勤档案授权场景下申请归档考勤
        Boolean applyType = parentView.getModel().getDataEntity().getBoolean("applytyperadio");
        // Only startdate, enddate, busitriptype and changecheck have handlers; other fields pass
        // through.
        switch (name) {
            case "startdate":
            case "enddate":
                //看此时选择是否满足受控的时段要求
                Tuples.Tuple2<Boolean, String> verifyTime = WtcTimeRangeControlService.getInstance()
                        .passCheckTime(this.getModel().getDataEntity(true), ApplyBillCheckEnum.BUSTRIPFORM,
                                BillTypeEnum.EVECTIONBILL.getBillName());
                if (!verifyTime.item1) {
                    this.getModel().beginInit();
                    this.voidApplyTime();
                    this.getModel().endInit();
                    this.getView().updateView("strapplytime");
                    return;
                }

                // The date check runs once both ends are set. On success its data is the date the
                // trip is attributed to.
                if (startdate != null && enddate != null) {
                    UnifyBillApplyAttr billApplyAttr = getBillApplyAttr(false);
                    DynamicObject entryDy = billApplyAttr.getBillEntityCheckContext().getEntryDy();
                    BustripEntityCheckService billCommonCheckHelper = BustripEntityCheckService.createService
                            (attfile, ApplyBillCheckEnum.BUSTRIPFORM, entryDy, applyType, billApplyAttr);
                    BillResponse billResponse = billCommonCheckHelper.checkStartDateAndEndDate();
                    if (billResponse.isSuccess()) {
                        Date ownDate = (Date) billResponse.getData();
                        this.getModel().setValue("ownDate", ownDate);
                    } else {
                        this.voidApplyTime();
                        List<String> message = billResponse.getMessage();
                        this.getView().showTipNotification(message.get(0));
                        getView().sendFormAction(getView().getParentView());
                        break;
                    }
                }

                // The full base-setting check also needs the trip type. Without a type, only the
                // date check above has run.
                if (startdate != null && enddate != null && busitriptype != null) {
                    UnifyBillApplyAttr billApplyAttr = getBillApplyAttr(false);
                    DynamicObject entryDy = billApplyAttr.getBillEntityCheckContext().getEntryDy();
                    BustripEntityCheckService billCommonCheckHelper = new BustripEntityCheckService(attfile, UnifyBillEnum.TP
                            , ApplyBillCheckEnum.BUSTRIPFORM, entryDy, billApplyAttr, null);
                    billCommonCheckHelper.setFlagByBusTrip(true);
                    BillResponse billResponse = billCommonCheckHelper.checkBaseSet();
                    if (billResponse.isSuccess()) {
                        // A passing check can still carry a message, shown as a non-blocking tip.
                        if (WTCCollections.isNotEmpty(billResponse.getMessage())) {
                            showTipsNotify(billResponse.getMessage().get(0));
                        }
                        // On success the data is a BillApplyTimeResult. Its time by unit becomes
                        // triptime, its other time becomes efftctime, and its unit and description
                        // fill unit and strapplytime.
                        BillApplyTimeResult timeResult = (BillApplyTimeResult) billResponse.getData();
                        this.getModel().setValue("triptime", timeResult.getTimeByUnit());
                        this.getModel().setValue("efftctime", timeResult.getOtherTime());
                        this.getModel().setValue("unit", timeResult.getUnit());
                        this.getModel().setValue("strapplytime", timeResult.getDesc());

                        List<String> mustInput = billCommonCheckHelper.getMustInput();
                        setBusiConfig(mustInput);

                        // Builds comparable objects for all parent rows and for this row, so the
                        // staging overlap check can compare periods. A new row gets the index one
                        // past the parent's row count.
                        List<BillEntryEntityVo> entryEntityVos = transform2VO(parentView.getModel()
                                .getEntryEntity("entryentity"), attfile);
                        BillEntryEntityVo thisVo = transformThisVo(this.getModel().getDataEntity(),
                                parentView.getModel().getEntryEntity("entryentity").size());

                        billResponse = new BustripBillPeriodService().checkStagingBillRepeat(entryEntityVos, thisVo);
                        // An overlap blocks only outside single-trip style. In single-trip style
                        // the flow goes on and copies the type to the parent.
                        if (!billResponse.isSuccess() && !isSingleTrip()) {
                            String errorMsg = ResManager.loadKDString(
                                    "与已添加时段重叠，请重新输入。", "BusiTripInfoPlugin_3", "wtc-wtam-formplugin");
                            this.getView().showTipNotification(errorMsg);
                            getView().sendFormAction(getView().getParentView());
                            break;
                        }
                        // The single-trip parent has one row; it is created if the parent is empty
                        // so the type can be written at index 0, and then the parent's actions are
                        // sent to the client.
                        if (isSingleTrip()) {
                            IFormView singleParentView = this.getView().getParentView();
                            DynamicObjectCollection entryEntity = singleParentView.getModel().getEntryEntity("entryentity");
                            if (entryEntity.isEmpty()) {
                                singleParentView.getModel().createNewEntryRow("entryentity");
                            }
                            singleParentView.getModel().setValue("busitriptype", busitriptype, 0);
                            this.getView().sendFormAction(singleParentView);
                        }
                    } else {
                        // A failed base check clears the derived time, shows the first message and
                        // pushes the parent's queued actions.
                        this.voidApplyTime();
                        List<String> message = billResponse.getMessage();
                        this.getView().showTipNotification(message.get(0));
                        getView().sendFormAction(getView().getParentView());
                    }
                }
                break;
            // A new trip type invalidates the chosen period. changeTypeEvent clears it, and the
            // required marks on tool, places and reason are reset until the next base check sets
            // them again.
            case "busitriptype":
                changeTypeEvent();
                BasedataEdit tripControl = (BasedataEdit) this.getView().getControl("traveltool");
                CityEdit fromControl = (CityEdit) this.getView().getControl("from");
                CityEdit toControl = (CityEdit) this.getView().getControl("to");
                TextEdit reasonControl = (TextEdit) this.getView().getControl("tripresontex");
                if (tripControl != null) {
                    tripControl.setMustInput(tripControl == null);
                }
                if (fromControl != null) {
                    fromControl.setMustInput(false);
                }
                if (toControl != null) {
                    toControl.setMustInput(false);
                }
                if (reasonControl != null) {
                    reasonControl.setMustInput(false);
                }
                // As in the date branch, single-trip style copies the new type to the parent's
                // first row, creating that row first when the parent is empty.
                if (isSingleTrip()) {
                    IFormView singleParentView = this.getView().getParentView();
                    DynamicObjectCollection entryEntity = singleParentView.getModel().getEntryEntity("entryentity");
                    if (entryEntity.isEmpty()) {
                        singleParentView.getModel().createNewEntryRow("entryentity");
                    }
                    singleParentView.getModel().setValue("busitriptype", busitriptype, 0);
                    this.getView().sendFormAction(singleParentView);
                }
                // Tells the time-range control that the type changed, so it reloads the apply-time
                // settings for the new type.
                sendChangeTripTypeControl(changedArgs);
                break;
            // When changecheck receives a value, the trip type field becomes editable.
            case "changecheck":
                this.getView().setEnable(Boolean.TRUE, new String[]{"busitriptype"});
                break;
        }

    }

    /**
     * Clears dates, methods and their text inside beginInit/endInit. That keeps the
     * startdate/enddate branch of propertyChanged from running for these resets. The affected
     * displays are then refreshed explicitly.
     */
    private void changeTypeEvent() {
        IDataModel model = this.getModel();
        model.beginInit();
        model.setValue("startdate", null);
        model.setValue("enddate", null);
        model.setValue("startmethod", null);
        model.setValue("endmethod", null);
        model.setValue("startdatestr", "");
        model.setValue("enddatestr", "");
        this.voidApplyTime();
        model.endInit();

        this.getView().updateView("startdatestr");
        this.getView().updateView("strapplytime");
    }

    /**
     * Acts only for busitriptype changes that carry at least one change entry. A cleared type
     * gives a null newValue and so a null typeId.
     */
    private void sendChangeTripTypeControl(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        if (HRStringUtils.equals(name, "busitriptype") && args.getChangeSet().length > 0) {
            // 转出类型
            Object newValue = args.getChangeSet()[0].getNewValue();
            Long typeId = newValue == null ? null : ((DynamicObject) newValue).getLong("id");
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            long attFileBoId = this.getModel().getDataEntity().getLong("attfile");

            //给时段控件切换过程数据
            Date startTime = dataEntity.getDate("startdate");
            Date endTime = dataEntity.getDate("enddate");
            WtcTimeRangeModel wtcTimeRangeModel = new WtcTimeRangeModel();
            WtcTimeRangeArgsModel argsModel = new WtcTimeRangeArgsModel();
            String startMethod = dataEntity.getString("startmethod");
            String endMethod = dataEntity.getString("endmethod");

            WtcTimeRangeControlService wtcTimeRangeControlService = WtcTimeRangeControlService.getInstance();

            // Tells the service where to read the apply-time type and jump step for the chosen
            // type: the wtbd_traveltype entity and its applytimetype and jumpstep fields.
            ApplyTimeTypeParam param = new ApplyTimeTypeParam();
            param.setEntity("wtbd_traveltype");
            param.setApplyTimeTypeField("applytimetype");
            param.setJumpStepField("jumpstep");
            param.setTypeId(typeId);
            param.setAttFileBoId(attFileBoId);
            param.setOriStartTime(startTime);
            param.setOriEndTime(endTime);
            param.setOriStartBtnTypeEnum(WtcTimeRangeBtnTypeEnum.getEnumByValue(startMethod));
            param.setOriEndBtnTypeEnum(WtcTimeRangeBtnTypeEnum.getEnumByValue(endMethod));
            param.setDisableTip(wtcTimeRangeControlService.getDisableTip(BillTypeEnum.EVECTIONBILL.getBillName()));

            // The service fills argsModel. The control then receives a CHANGE_TYPE event, and the
            // current timestamp makes every payload differ from the one before.
            wtcTimeRangeControlService.setApplyTimeTypeData(param, argsModel);
            CustomControl customControl = (CustomControl) this.getView().getControl("wtctimerange");
            wtcTimeRangeModel.setEvent(WtcTimeRangeEventEnum.CHANGE_TYPE.value);
            wtcTimeRangeModel.setArgs(argsModel);
            wtcTimeRangeModel.setTimestamp(new Date().getTime());
            customControl.setData(wtcTimeRangeModel);
        }
    }

    /**
     * Clears only the display text, the start text and the unit. The dates, enddatestr and
     * triptime keep their values.
     */
    private void voidApplyTime() {
        this.getModel().setValue("strapplytime", null);
        this.getModel().setValue("startdatestr", null);
        this.getModel().setValue("unit", null);
    }

    /**
     * 业务操作授权登录应用id区分
     */
    private String getAuthAppIdForFormPlugin(IFormView view) {
        return BillCommonService.getInstance().getAuthAppIdForFormPlugin(view);
    }

    /**
     * Validates a confirm before it runs. Any failed step cancels the operation, so
     * afterDoOperation never returns the data to the parent.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("comf".equals(operateKey)) {
            // With no trip type selected, none of these checks run and the confirm goes ahead.
            DynamicObject type = this.getModel().getDataEntity().getDynamicObject("busitriptype");
            if (type != null) {
                Date startDate = this.getModel().getDataEntity().getDate("startdate");
                Date endDate = this.getModel().getDataEntity().getDate("enddate");
                Long attfile = this.getModel().getDataEntity().getLong("attfile");
                IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
                if (parentView == null) {
                    return;
                }
                // 是否考勤档案授权场景下申请归档考勤
                Boolean applyType = parentView.getModel().getDataEntity().getBoolean("applytyperadio");
                // Missing dates cancel the operation and send a GET_DATA event to the time-range
                // control, so the control can report the values it currently holds.
                if (startDate == null || endDate == null) {
                    showTipsNotify(ResManager.loadResFormat(
                            "请填写日期范围。", "BusiTripInfoPlugin_0", "wtc-wtam-formplugin"));
                    args.setCancel(true);
                    WtcTimeRangeModel wtcTimeRangeModel = new WtcTimeRangeModel();
                    wtcTimeRangeModel.setEvent(WtcTimeRangeEventEnum.GET_DATA.value);
                    wtcTimeRangeModel.setTimestamp(System.currentTimeMillis());
                    CustomControl customControl = (CustomControl) this.getView().getControl("wtctimerange");
                    customControl.setData(wtcTimeRangeModel);
                    return;
                }
                UnifyBillApplyAttr billApplyAttr = getBillApplyAttr(false);
                DynamicObject entryDy = billApplyAttr.getBillEntityCheckContext().getEntryDy();
                BustripEntityCheckService billCommonCheckHelper = new BustripEntityCheckService(attfile, UnifyBillEnum.TP
                        , ApplyBillCheckEnum.BUSTRIPFORM, entryDy, billApplyAttr, null);
                // Here the authorization flag is set directly on a service built with the
                // constructor. propertyChanged passes the same flag through createService instead.
                billCommonCheckHelper.setNeedCheckAttFileAuth(applyType);
                BillResponse billResponse = billCommonCheckHelper.checkStartDateAndEndDate();
                if (billResponse.isSuccess()) {
                    Date ownDate = (Date) billResponse.getData();
                    // The date returned by the date check is written into the model before the
                    // base check runs.
                    this.getModel().setValue("ownDate", ownDate);
                } else {
                    String msg = billResponse.getMessage().get(0);
                    showTipsNotify(msg);
                    args.setCancel(true);
                    return;
                }

                // The same checker instance is reused, so the base check sees the same row context
                // as the date check.
                billResponse = billCommonCheckHelper.checkBaseSet();
                if (billResponse.isSuccess()) {
                    // 如果是从变更来的，检查变更限制
                    if (isfromChange()) {
                        // changecheck holds the original entry id as text, and getLong reads it
                        // back as a number.
                        long parentEntryId = this.getModel().getDataEntity().getLong("changecheck");
                        // Loads the saved bill that contains the original entry, then picks that
                        // entry by primary key. The change-limit check runs against the saved row
                        // rather than the edited copy.
                        DynamicObject dynamicObject = serviceHelper.loadDynamicObject(new QFilter("entryentity.id", "=", parentEntryId));
                        DynamicObject entryRow = dynamicObject.getDynamicObjectCollection("entryentity").stream()
                                .filter(et -> ((Long) et.getPkValue()).longValue() == parentEntryId)
                                .findFirst().get();

                        UnifyBillApplyAttr applyAttr = getBillApplyAttr(false);
                        BustripEntityCheckService parentEntryCheck = new BustripEntityCheckService(attfile, UnifyBillEnum.TP
                                , ApplyBillCheckEnum.BUSTRIPFORM, entryRow, applyAttr, null);
                        // Compares the popup's current values with the change rules that apply to
                        // the original row, and cancels on the first message.
                        BillResponse changeResponse = parentEntryCheck.checkChangeSet(this.getModel().getDataEntity());
                        if (!changeResponse.isSuccess()) {
                            String msg = changeResponse.getMessage().get(0);
                            showTipsNotify(msg);
                            args.setCancel(true);
                            return;
                        }
                    }

                    // In single-trip style the confirm goes ahead here, without filling the time
                    // fields, the required-field check or the overlap check.
                    if (isSingleTrip()) {
                        return;
                    }
                    BillApplyTimeResult timeResult = (BillApplyTimeResult) billResponse.getData();
                    this.getModel().setValue("triptime", timeResult.getTimeByUnit());
                    this.getModel().setValue("efftctime", timeResult.getOtherTime());
                    this.getModel().setValue("unit", timeResult.getUnit());
                    this.getModel().setValue("strapplytime", timeResult.getDesc());

                    List<String> mustInput = billCommonCheckHelper.getMustInput();
                    // A failed required-field check cancels the operation but does not return, so
                    // the overlap check still runs and can show a second tip.
                    checkMustInput(mustInput, args);

                    List<BillEntryEntityVo> entryEntityVos = transform2VO(parentView.getModel()
                            .getEntryEntity("entryentity"), attfile);
                    BillEntryEntityVo thisVo = transformThisVo(this.getModel().getDataEntity(),
                            parentView.getModel().getEntryEntity("entryentity").size());

                    // The parent rows and this row are checked for overlapping periods; an overlap
                    // shows a fixed message and cancels.
                    billResponse = new BustripBillPeriodService().checkStagingBillRepeat(entryEntityVos, thisVo);
                    if (!billResponse.isSuccess()) {
                        String errorMsg = ResManager.loadKDString(
                                "与已添加时段重叠，请重新输入。", "BusiTripInfoPlugin_3", "wtc-wtam-formplugin");
                        showTipsNotify(errorMsg);
                        args.setCancel(true);
                    }

                } else {
                    String msg = billResponse.getMessage().get(0);
                    showTipsNotify(msg);
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * Converts the popup into the shape used by the overlap check. A rowindex of 0 marks a new
     * row. Example: with 2 parent rows a new row gets index 3, while an edited row keeps its own
     * 1-based index.
     */
    private static BillEntryEntityVo transformThisVo(DynamicObject dataEntity, int size) {
        BillEntryEntityVo billEntryEntityVo = new BillEntryEntityVo();
        billEntryEntityVo.setRowIndex(dataEntity.getInt("rowindex") == 0 ? size
                + 1 : dataEntity.getInt("rowindex"));
        billEntryEntityVo.setAttFileBoid(dataEntity.getLong("attfile"));
        billEntryEntityVo.setStartDate(dataEntity.getDate("startdate"));
        billEntryEntityVo.setEndDate(dataEntity.getDate("enddate"));
        billEntryEntityVo.setStartMethod(dataEntity.getString("startmethod"));
        billEntryEntityVo.setEndMethod(dataEntity.getString("endmethod"));
        billEntryEntityVo.setOwnDate(dataEntity.getDate("owndate"));
        return billEntryEntityVo;
    }

    /**
     * Gives parent rows 1-based indices in collection order and the same attendance file to all of
     * them. It also carries each row's cancel status, which transformThisVo does not set.
     */
    private static List<BillEntryEntityVo> transform2VO(DynamicObjectCollection entryEntity, Long attfile) {
        List<BillEntryEntityVo> list = new ArrayList<>(4);
        int index = 1;
        for (DynamicObject entry : entryEntity) {
            BillEntryEntityVo billEntryEntityVo = new BillEntryEntityVo();
            billEntryEntityVo.setRowIndex(index);
            billEntryEntityVo.setAttFileBoid(attfile);
            billEntryEntityVo.setStartDate(entry.getDate("startdate"));
            billEntryEntityVo.setEndDate(entry.getDate("enddate"));
            billEntryEntityVo.setStartMethod(entry.getString("startmethod"));
            billEntryEntityVo.setEndMethod(entry.getString("endmethod"));
            billEntryEntityVo.setOwnDate(entry.getDate("owndate"));
            billEntryEntityVo.setCancelStatus(entry.getBoolean("cancelstatus"));
            list.add(billEntryEntityVo);
            index++;
        }
        return list;
    }

    /**
     * True only when the isfromchange parameter is present and true; the value is cast to Boolean.
     */
    private boolean isfromChange() {
        Object customParam = this.getView().getFormShowParameter().getCustomParam("isfromchange");
        return customParam != null && (Boolean) customParam;
    }

    /**
     * Collects a label for each required field the service flagged but the user left empty, then
     * joins them into one tip. Example: a missing travel tool and a missing reason give two labels
     * joined by the list separator, and the confirm is cancelled.
     */
    private void checkMustInput(List<String> mustInput, BeforeDoOperationEventArgs args) {
        DynamicObject type = this.getModel().getDataEntity().getDynamicObject("busitriptype");
        List<String> list = Lists.newArrayListWithExpectedSize(4);
        if (mustInput.contains("isvehicle")) {
            DynamicObject dynamicObject = this.getModel().getDataEntity().getDynamicObject("traveltool");
            if (Objects.isNull(dynamicObject)) {
                list.add(ResManager.loadKDString("“交通工具”",
                        "BusiTripInfoPlugin_7", "wtc-wtam-formplugin"));
            }
        }
        if (mustInput.contains("isplace")) {
            DynamicObject from = this.getModel().getDataEntity().getDynamicObject("from");
            DynamicObject to = this.getModel().getDataEntity().getDynamicObject("to");
            if (from == null) {
                list.add(ResManager.loadKDString("“出发地”",
                        "BusiTripInfoPlugin_4", "wtc-wtam-formplugin"));
            }
            if (to == null) {
                list.add(ResManager.loadKDString("“目的地”",
                        "BusiTripInfoPlugin_5", "wtc-wtam-formplugin", type.getString("name")));
            }
        }
        if (mustInput.contains("isreasonrequired")) {
            String desc = this.getModel().getDataEntity().getString("tripresontex");
            if (HRStringUtils.isEmpty(desc)) {
                list.add(ResManager.loadKDString("“出差原因”",
                        "BusiTripInfoPlugin_6", "wtc-wtam-formplugin"));
            }
        }
        // 如果存在必填项为空
        if (!list.isEmpty()) {
            String join = String.join("、", list);
            showTipsNotify(ResManager.loadKDString("请按要求填写{0}。",
                    "BusiTripInfoPlugin_8", "wtc-wtam-formplugin", join));
            args.setCancel(true);
        }
    }

    /**
     * Returns the id of a reference field stored as a nested JSON object, or null when the field
     * is absent.
     */
    private Long getEntityId(JSONObject enditEntiTy, String fieldTo) {
        JSONObject toEnt = enditEntiTy.getJSONObject(fieldTo);
        if (toEnt != null) {
            return toEnt.getLong("id");
        }
        return null;
    }

    /**
     * Adds this plugin as the F7 listener on the trip type and travel tool fields, and as the
     * click listener on btnok, which beforeClick relies on.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        BasedataEdit busiTripTypeEdit = (BasedataEdit) this.getView().getControl("busitriptype");
        busiTripTypeEdit.addBeforeF7SelectListener(this);

        BasedataEdit tripTool = (BasedataEdit) this.getView().getControl("traveltool");
        tripTool.addBeforeF7SelectListener(this);

        this.addClickListeners(new String[]{"btnok"});
    }

    /**
     * Narrows the selection lists. Trip types are limited to those allowed for the attendance
     * file, or for the original entry in the change flow. Both lists use the parent bill's
     * organization.
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // 出差类型
        if ("busitriptype".equals(name)) {
            // When strict bill checking is off, the trip type list gets neither the organization
            // nor the id filter.
            if (!BillCommonService.billCheckIsStrict()) {
                return;
            }
            if (beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter) {
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
                if (parentView != null) {
                    // The organization comes from the parent bill's org field, read through a view
                    // without plugins.
                    long orgId = parentView.getModel().getDataEntity().getLong("org.id");
                    formShowParameter.setUseOrgId(orgId);
                }
            }
            long attfileBo = this.getModel().getDataEntity().getLong("attfile");
            UnifyBillApplyAttr applyAttr = new UnifyBillApplyAttr(getAuthAppIdForFormPlugin(this.getView()), this.getView().getEntityId());
            applyAttr.setEntityNumber(BillValidationUtils.getEntityNumber(getView(), true));
            // The operation key is fixed to save here, while getBillApplyAttr takes it from the
            // parentopkey parameter.
            applyAttr.setOpKey("save");
            if (isfromChange()) {
                long changecheck = this.getModel().getDataEntity().getLong("changecheck");
                // In the change flow the allowed ids come from the change rules for the original
                // entry, read from changecheck. An empty set makes the filter match no types.
                Set<Long> enumTypeIdSet = TpApplyService.getChangeEnumTypeIds(attfileBo, changecheck, ApplyBillCheckEnum.BUSTRIP, applyAttr);
                beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "in", enumTypeIdSet));
            } else {
                Set<Long> enumTypeIdSet = TpApplyService.getEnumTypeIdSet(attfileBo, applyAttr);
                beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "in", enumTypeIdSet));
            }
        } else if ("traveltool".equals(name)) {
            if (beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter) {
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
                if (parentView != null) {
                    formShowParameter.setUseOrgId(parentView.getModel().getDataEntity().getLong("org.id"));
                }
            }
        }

    }

    /**
     * In single-trip style the popup is embedded, so tips go to the parent view so the user can
     * see them.
     */
    private void showTipsNotify(String msg) {
        if (isSingleTrip()) {
            this.getView().getParentView().showTipNotification(msg);
        } else {
            this.getView().showTipNotification(msg);
        }
    }

    /**
     * True only when singleStyle is present and true; the value is cast to Boolean.
     */
    private boolean isSingleTrip() {
        return this.getView().getFormShowParameter().getCustomParams().containsKey("singleStyle")
                && (Boolean) this.getView().getFormShowParameter().getCustomParam("singleStyle");
    }

    /**
     * Builds the apply attributes used by every check. The entity id and number come from the
     * parent view, and the operation key defaults to save when parentopkey is empty. It throws a
     * reload-the-page business error when the parent view cannot be read.
     */
    private UnifyBillApplyAttr getBillApplyAttr(boolean isCheckChange) {
        IFormView parentView = getParentViewWithPlugin();
        if (parentView == null) {
            throw new KDBizException(ResManager.loadKDString("页面加载异常，请重新打开页面。",
                    "BusiTripInfoPlugin_9", "wtc-wtam-formplugin"));
        }
        UnifyBillApplyAttr applyAttr = new UnifyBillApplyAttr(getAuthAppIdForFormPlugin(this.getView()), parentView.getEntityId());
        applyAttr.setEntityNumber(parentView.getEntityId());
        String parentOpKey = (String) this.getView().getFormShowParameter().getCustomParam("parentopkey");
        applyAttr.setOpKey(WTCStringUtils.isEmpty(parentOpKey) ? "save" : parentOpKey);
        setAttr(applyAttr, isCheckChange);
        return applyAttr;
    }

    /**
     * Fills the attributes with a copy of the parent bill. For a new row the copy gets one fresh
     * row with a generated id. For an edit it gets copies of all parent rows with their ids, and
     * the target is rowindex minus 1, defaulting to 0. Example: a rowindex of 2 targets index 1.
     * The parent's own data is never written to.
     */
    private void setAttr(UnifyBillApplyAttr applyAttr, boolean isCheckChange) {
        IFormView parentView = this.getView().getParentView();
        DynamicObject billDyn = this.getView().getViewNoPlugin(parentView.getPageId()).getModel().getDataEntity(true);
        DynamicObject copiedBill = new DynamicObject(billDyn.getDynamicObjectType());
        // The list holds the copy itself, so filling the copy afterwards also changes what the
        // attributes refer to.
        applyAttr.setBillDys(WTCCollections.modifiableList(copiedBill));
        HRDynamicObjectUtils.copy(billDyn, copiedBill);
        DynamicObjectCollection billEntries = copiedBill.getDynamicObjectCollection("entryentity");
        // The copied row collection is emptied so it can be rebuilt below, either as one new row
        // or as copies that keep the original ids.
        billEntries.clear();
        JSONObject map = (JSONObject) this.getView().getFormShowParameter().getCustomParam("editentry");

        // 新增行时，entryDyn是一个新的空行，需要对页面进行赋值
        DynamicObject entryDyn;
        int rowIndex = 0;
        if (null == map) {
            DynamicObject copiedEntry = billEntries.addNew();
            copiedEntry.set("id", IDService.get().genLongId());
            entryDyn = copiedEntry;
        } else {
            DynamicObjectCollection billEntryList = billDyn.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : billEntryList) {
                DynamicObject copiedEntry = billEntries.addNew();
                HRDynamicObjectUtils.copy(entry, copiedEntry);
                copiedEntry.set("id", entry.getLong("id"));
            }
            int entryRowIndex = this.getModel().getDataEntity().getInt("rowindex") - 1;
            if (entryRowIndex >= 0) {
                rowIndex = entryRowIndex;
            }

            // Example: with no rowindex set, getInt returns 0, so entryRowIndex is -1 and the
            // first row is used.
            entryDyn = billEntries.get(rowIndex);
        }

        if (null == entryDyn) {
            throw new KDBizException(ResManager.loadKDString("页面加载异常，请重新打开页面。",
                    "BusiTripInfoPlugin_9", "wtc-wtam-formplugin"));
        }

        // Overwrites the target row with the popup's unsaved values, so the checks judge the edit
        // and not the stored row.
        setEntryValue(entryDyn);

        // The context ties together the copied bill, the target row, its 0-based index and the
        // entry collection key.
        UnifyBillEntityCheckContext context = new UnifyBillEntityCheckContext(copiedBill, entryDyn, rowIndex, "entryentity");
        applyAttr.setBillEntityCheckContext(context);
    }

    /**
     * Copies every edited field from the popup into the given row. changecheck goes into
     * entryparentid, so the row keeps its link to the original entry.
     */
    private void setEntryValue(DynamicObject entryDyn) {
        DynamicObject entryView = this.getModel().getDataEntity();
        entryDyn.set("startdate", entryView.getDate("startdate"));
        entryDyn.set("startdatestr", entryView.getString("startdatestr"));

        entryDyn.set("enddate", entryView.getDate("enddate"));
        entryDyn.set("enddatestr", entryView.getString("enddatestr"));

        entryDyn.set("startmethod", entryView.getString("startmethod"));
        entryDyn.set("endmethod", entryView.getString("endmethod"));

        entryDyn.set("owndate", entryView.getDate("owndate"));
        entryDyn.set("traveltool", entryView.get("traveltool"));
        entryDyn.set("busitriptype", entryView.get("busitriptype"));
        entryDyn.set("to", entryView.get("to"));
        entryDyn.set("from", entryView.get("from"));
        entryDyn.set("tripresontex", entryView.get("tripresontex"));
        entryDyn.set("unit", entryView.getString("unit"));
        entryDyn.set("strapplytime", entryView.getString("strapplytime"));
        entryDyn.set("triptime", entryView.getBigDecimal("triptime"));
        entryDyn.set("entryparentid", entryView.getLong("changecheck"));

        entryDyn.set("enclosuremode", entryView.getString("enclosuremode"));
    }
}
