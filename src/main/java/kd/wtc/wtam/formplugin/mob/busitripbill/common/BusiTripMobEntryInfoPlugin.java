/*
 * Manages the entry cards of the mobile business-trip bill. It wires tap and F7 listeners, opens
 * the trip-type, travel-tool and multi-period date pickers, and writes each picker's result back
 * through closedCallBack. When a row's dates, methods or trip type change, propertyChanged first
 * checks the dates against page-cached values and against sibling rows. It then runs the rule
 * check that fills the duration fields, toggles the required-marker children and totals the
 * header. Most steps find the focused row through the card chosen by getCardEntry and read it from
 * the model's entryentity collection, so the card's focus index and the collection index must line
 * up.
 */
package kd.wtc.wtam.formplugin.mob.busitripbill.common;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.CityEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtam.business.busitrip.BusiTripBillKDStringHelper;
import kd.wtc.wtam.business.busitrip.BusiTripBillService;
import kd.wtc.wtam.business.busitripmobile.BusiTripBillUtil;
import kd.wtc.wtam.business.busitripmobile.MobBusiTripBusiness;
import kd.wtc.wtam.business.busitripmobile.MobBusiTripHelper;
import kd.wtc.wtam.common.constants.busitripbill.BusiTripConstants;
import kd.wtc.wtam.common.constants.busitripbill.BusiTripMConstants;
import kd.wtc.wtam.formplugin.mob.busitripbill.original.common.BusiTripMobEditCommon;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.WtcTimeRangeControlService;
import kd.wtc.wtbs.business.mobile.ComComponentsHelper;
import kd.wtc.wtbs.business.mobile.MobileCommonServiceHelper;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.business.web.applybill.service.BustripBillPeriodService;
import kd.wtc.wtbs.business.web.applybill.service.BustripEntityCheckService;
import kd.wtc.wtbs.common.bill.ApplyTimeTypeParam;
import kd.wtc.wtbs.common.components.TypeSelCusStyleEnum;
import kd.wtc.wtbs.common.enums.ApplyBillCheckEnum;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;
import kd.wtc.wtbs.common.enums.wtctimerange.WtcTimeRangeBtnTypeEnum;
import kd.wtc.wtbs.common.model.BillResponse;
import kd.wtc.wtbs.common.model.bill.BillApplyTimeResult;
import kd.wtc.wtbs.common.model.bill.BillEntryEntityVo;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillEntityCheckContext;
import kd.wtc.wtbs.common.model.wtctimerange.WtcTimeRangeArgsModel;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.third.collect.Lists;

/**
 * @Description 移动端-出差明细-公共插件
 */
public final class BusiTripMobEntryInfoPlugin extends AbstractMobBillPlugIn implements BeforeF7SelectListener, BusiTripMConstants, BusiTripConstants {

    /**
     * Used mainly to log millisecond timestamps around the rule checks and their intermediate
     * results, so slow checks can be traced.
     */
    private static final Log LOG = LogFactory.getLog(BusiTripMobEntryInfoPlugin.class);

    /**
     * Business helper taken once per plugin instance. Picker queries, callback write-backs, card
     * header display and entry deletion are all delegated to it.
     */
    private MobBusiTripBusiness mobBusiTripBusiness = MobBusiTripBusiness.getInstance();

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // The four flex panels act as tap targets for the start/end date, trip type and travel
        // tool, and click dispatches on these keys.
        addClickListeners("startdateflex","enddateflex","flexbusitriptype","flextraveltool");

        // The from and to controls are used without a null check, so the form must contain both.
        // The traveltool and busitriptype controls are hooked only when present.
        BasedataEdit from = getControl("from");
        from.addBeforeF7SelectListener(this);
        BasedataEdit to = getControl("to");
        to.addBeforeF7SelectListener(this);
        BasedataEdit travelTool = getView().getControl("traveltool");
        if (travelTool != null) {
            travelTool.addBeforeF7SelectListener(this);
        }
        //出差类型弹框修改投放,屏蔽出差类型的F7选择事件
        BasedataEdit busiTripType = getControl("busitriptype");
        // The listener here lets beforeF7Select cancel the standard F7 lookup and route to the
        // custom type popup instead.
        if (busiTripType != null) {
            busiTripType.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);

        //员工字段为空时不取控制规则
        Object attFile = getModel().getDataEntity(true).get("attfile");
        // Without an attendance file no rule can be resolved, so the rows keep their bound state
        // and the markers are left untouched.
        if (attFile == null) {
            return;
        }
        DynamicObjectCollection busChangeBillEntry =
                getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        CardEntry entryGrid = getCardEntry();
        // Rows that already have a trip type get their markers recomputed only when the strict
        // bill-check switch is on. Rows without a type take the else branch.
        for (int index = 0; index < busChangeBillEntry.size(); index++) {
            DynamicObject dy = busChangeBillEntry.get(index);
            if (dy.get("busitriptype") != null) {
                if (BillCommonService.billCheckIsStrict()) {
                    setMust(index, entryGrid);
                }
            } else {
                entryGrid.setChildVisible(false, index,
                        new String[]{"istravelrequire", "isreasonrequire"});
            }
        }

    }

    /**
     * Recomputes the fields the rule makes mandatory for one row and shows the travel-tool and
     * reason markers to match. Nothing changes unless start date, end date and trip type are all
     * filled and checkBaseSet succeeds with a non-null must-input list.
     */
    private void setMust(int focusRow,CardEntry entryGrid){
        DynamicObject mainEntity = getView().getModel().getDataEntity(true);
        DynamicObject dataEntity = mainEntity.getDynamicObjectCollection("entryentity").get(focusRow);
        if (dataEntity.get("startdate") != null && dataEntity.get("enddate") != null && dataEntity.get("busitriptype") != null) {
            BustripEntityCheckService checkTypeHelper = getCheckHelper(dataEntity, focusRow);
            BillResponse typeResponse = checkTypeHelper.checkBaseSet();
            if (typeResponse.isSuccess() && checkTypeHelper.getMustInput() != null) {
                List <String> mustInput = checkTypeHelper.getMustInput();
                // The marker tests below use the converted names (tripresontex, traveltool), not
                // the raw rule entries, and the converted list is also applied to the view's field
                // mandatory flags.
                List <String> mustInpConvert = BusiTripBillUtil.setMustInpConvert(mustInput);
                if (mustInpConvert.contains("tripresontex")) {
                    entryGrid.setChildVisible(true, focusRow, new String[]{"isreasonrequire"});
                } else {
                    entryGrid.setChildVisible(false, focusRow, new String[]{"isreasonrequire"});
                }
                BusiTripBillUtil.setFieldMustInput(mustInpConvert,getView());
                if (mustInpConvert.contains("traveltool")) {
                    entryGrid.setChildVisible(true,focusRow,new String[]{"istravelrequire"});
                } else {
                    entryGrid.setChildVisible(false,focusRow,new String[]{"istravelrequire"});
                }
            }
        } 
    }



    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        CardEntry entryGrid = getCardEntry();
        // The focus row is read before the switch, so every branch assumes the change came from
        // the focused card row.
        int focusRow = entryGrid.getEntryState().getFocusRow();
        switch (name) {
            case "startmethod":
            case "endmethod":
            case "startdate":
            case "enddate":
                // timeChange returns true when the cached values do not match the row or the date
                // check failed, and then the duration recompute is skipped. For example, if the
                // page cache holds no startmethod, timeChange returns true and nothing is
                // recalculated.
                if (timeChange(focusRow)) {
                    break;
                }
                checkTimeAndType(focusRow, entryGrid);
                break;
            case "busitriptype":
                // A type change invalidates every time-derived value of the row, so it is handled
                // separately from the date cases.
                changeTypeEvent(focusRow);
                break;
            default:
                break;
        }
    }

    //类型改变事件
    private void changeTypeEvent(int index) {

        // A new trip type can bring a different time rule, so every time-related field of the row
        // is reset before the user enters dates again.
        IDataModel model = getModel();
        // The resets sit between beginInit and endInit so they do not raise property-change
        // handling and re-enter the date checks on a half-cleared row.
        model.beginInit();

        //清空明细日期时间，时长，总时长
        model.setValue("startmethod",null,index);
        model.setValue("endmethod",null,index);
        model.setValue("triptime",null,index);
        model.setValue("efftctime",null,index);
        model.setValue("unit",null,index);
        model.setValue("strapplytime",null,index);
        model.setValue("startdate",null,index);
        model.setValue("enddate",null,index);
        model.setValue("owndate",null,index);

        model.endInit();
        // The display strings are set after endInit, so they go through normal model handling, and
        // they become empty strings rather than null.
        model.setValue("startdatestr", "", index);
        model.setValue("enddatestr", "", index);

        getView().updateView("entryentity");
        // Only some bill forms carry entryentity1 (getCardEntry uses it for every entity except
        // the two named ones), so it is refreshed only if the control exists.
        Control entryentitychange = getView().getControl("entryentity1");
        if (entryentitychange!=null){
            getView().updateView("entryentity1");
        }
        //总时长汇总到抬头处
        BusiTripMobEditCommon.setTripTotal(model.getDataEntity(true),getView());

        // Both markers are hidden because a cleared row has no rule result yet. They reappear only
        // after checkTimeAndType runs again.
        CardEntry entryGrid = getCardEntry();
        int focusRow = entryGrid.getEntryState().getFocusRow();
        entryGrid.setChildVisible(false,focusRow,new String[]{"istravelrequire"});
        entryGrid.setChildVisible(false,focusRow,new String[]{"isreasonrequire"});
        getView().updateView("istravelrequire");
        getView().updateView("isreasonrequire");


    }


    //时间和类型校验
    private void checkTimeAndType(int focusRow, CardEntry entryGrid) {
        // Runs only when start, end and type are all set. checkBaseSet returns a
        // BillApplyTimeResult whose description, time in unit, other time and unit fill
        // strapplytime, triptime, efftctime and unit of the focused row.
        DynamicObject mainEntity = getView().getModel().getDataEntity(true);
        DynamicObject dataEntity = mainEntity.getDynamicObjectCollection("entryentity").get(focusRow);
        if (dataEntity.get("startdate") != null && dataEntity.get("enddate") != null && dataEntity.get("busitriptype") != null) {
            BustripEntityCheckService checkTypeHelper = getCheckHelper(dataEntity, focusRow);
            // Start and end timestamps are logged together, so the check's duration is the
            // difference between the two values.
            long startCost = System.currentTimeMillis();
            BillResponse typeResponse = checkTypeHelper.checkBaseSet();
            LOG.info("BusiTripMobCommonPlugin.propertyChanged.BUSITRIPTYPE. startTime={},endtime={}", startCost,
                    System.currentTimeMillis());
            if (typeResponse.isSuccess()) {
                BillApplyTimeResult timeResult = typeResponse.getData();
                LOG.info("BusiTripMobCommonPlugin.propertyChanged.timeResult:{}", timeResult);
                getView().getModel().setValue("strapplytime", timeResult.getDesc(), focusRow);
                getView().getModel().setValue("triptime", timeResult.getTimeByUnit(), focusRow);
                getView().getModel().setValue("efftctime", timeResult.getOtherTime(), focusRow);
                getView().getModel().setValue("unit", timeResult.getUnit(), focusRow);

                // A null must-input list leaves the markers and field mandatory flags as they
                // were.
                if (checkTypeHelper.getMustInput() != null) {
                    List <String> mustInput = checkTypeHelper.getMustInput();
                    LOG.info("BusiTripMobCommonPlugin.propertyChanged.mustInput:{}", mustInput);
                    List <String> mustInpConvert = BusiTripBillUtil.setMustInpConvert(mustInput);
                    LOG.info("BusiTripMobCommonPlugin.propertyChanged.mustInpConvert:{}", mustInpConvert);
                    BusiTripBillUtil.setFieldMustInput(mustInpConvert, getView());
                    if (mustInpConvert.contains("traveltool")){
                        entryGrid.setChildVisible(true,focusRow,new String[]{"istravelrequire"});
                    }else{
                        entryGrid.setChildVisible(false,focusRow,new String[]{"istravelrequire"});
                    }
                    if (mustInpConvert.contains("tripresontex")) {
                        entryGrid.setChildVisible(true,focusRow,new String[]{"isreasonrequire"});
                    }else{
                        entryGrid.setChildVisible(false,focusRow,new String[]{"isreasonrequire"});
                    }
                }
                //总时长汇总到抬头处
                LOG.info("BusiTripMobCommonPlugin.propertyChanged.setTripTotal:{}", mainEntity);
                // Totalling runs after triptime is written, so the header sum includes this row's
                // new duration.
                BusiTripMobEditCommon.setTripTotal(mainEntity, getView());

                // A successful response can still carry messages, and only the first one is shown
                // as a tip.
                if (WTCCollections.isNotEmpty(typeResponse.getMessage())) {
                    getView().showTipNotification(typeResponse.getMessage().get(0));
                }
            } else {
                // On failure the first message is read without a size check, so the service is
                // expected to return at least one. The row's duration fields keep their earlier
                // values.
                LOG.info("BusiTripMobCommonPlugin.propertyChanged.BUSITRIPTYPE.Message:{}", typeResponse.getMessage().get(0));
                getView().showTipNotification(typeResponse.getMessage().get(0));
            }
        }
    }



    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch(key){
            case "startdateflex":
            case "enddateflex":
                //取消单据不弹框
                if (getFocusRowDyn().getBoolean("cancelstatus")) {
                    break;
                }
                // The date picker needs a person to resolve rules, so tapping without an employee
                // shows an error naming the bill type.
                if (getView().getModel().getDataEntity().get("employee") == null) {
                    getView().showErrorNotification(ResManager.loadKDString("请选择{0}人员。", "BusiTripMobEntryInfoPlugin_0", "wtc-wtam-formplugin", BillTypeEnum.EVECTIONBILL.getBillName()));
                    break;
                }
                // Without a trip type there is no time rule to drive the picker, so the time-range
                // service's disable tip is shown instead.
                if (getView().getModel().getValue("busitriptype") == null) {
                    String tip = WtcTimeRangeControlService.getInstance().getDisableTip(BillTypeEnum.EVECTIONBILL.getBillName());
                    getView().showTipNotification(tip);
                    return;
                }
                // A true result from checkEntryStorage ends the tap handling, and no picker opens.
                if (BusiTripBillService.getInstance().checkEntryStorage(getView(), getModel())) {
                    return;
                }
                //参数设置
                Map<String,Object> dateParams = setSelectDateParams();
                //打开多时段选择界面
                CloseCallBack closeCallBack = new CloseCallBack(this, "back_selectdate");
                ComComponentsHelper.getInstance().openMultiSelectDate(getView(),TypeSelCusStyleEnum.BUSITRIP.getEvent(),dateParams,closeCallBack);
                break;
            case "flexbusitriptype":
                //取消单据不弹出弹框
                if (getFocusRowDyn().getBoolean("cancelstatus")) {
                    break;
                }

                if (getView().getModel().getDataEntity().get("employee") == null) {
                    getView().showErrorNotification(ResManager.loadKDString("请选择{0}人员。", "BusiTripMobEntryInfoPlugin_1", "wtc-wtam-formplugin", BillTypeEnum.EVECTIONBILL.getBillName()));
                    break;
                }
                if (BusiTripBillService.getInstance().checkEntryStorage(getView(), getModel())) {
                    return;
                }

                String entityId = getView().getEntityId();
                // Trip types are queried for the current entity id. An empty list means there is
                // nothing to choose, so a tip replaces the popup.
                List<Map<String, String>> params = mobBusiTripBusiness.queryBusTripType(getView(),entityId);
                if (params.size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("无{0}类型数据。", "BusiTripMobEntryInfoPlugin_2", "wtc-wtam-formplugin", BillTypeEnum.EVECTIONBILL.getBillName()));
                    return;
                }
                // back_type pairs this popup with the setType branch of closedCallBack.
                CloseCallBack typeCallBack=new CloseCallBack(this, "back_type");
                ComComponentsHelper.getInstance().openTypePage(getView(), ResManager.loadKDString("请选择","BusiTripMobEntryInfoPlugin_3", "wtc-wtam-formplugin"),
                        TypeSelCusStyleEnum.BUSITRIP.getEvent() , params, typeCallBack);
                break;
            case "flextraveltool":
                //取消单据不弹出弹框
                if (getFocusRowDyn().getBoolean("cancelstatus")) {
                    break;
                }
                // Travel tool needs no employee or storage check, unlike the date and type panels.
                clickTravelTool();
                break;
            default:
                break;
        }
    }

    /**
     * Takes the focus index from the card chosen by getCardEntry but always reads the row from the
     * entryentity collection.
     */
    private DynamicObject getFocusRowDyn(){
        CardEntry entryGrid = getCardEntry();
        int focusRow = entryGrid.getEntryState().getFocusRow();
        DynamicObject mainEntity = getView().getModel().getDataEntity(true);
        DynamicObject focusRowDyn = mainEntity.getDynamicObjectCollection("entryentity").get(focusRow);
        return focusRowDyn;
    }

    private void clickTravelTool() {
        //有交通工具数据进行弹框
        List<Map<String, String>> traverParams = mobBusiTripBusiness.queryTravelTool(getView());
        // An empty travel-tool list shows a tip instead of an empty popup, and the result returns
        // through back_traveltool.
        if (traverParams.size()==0){
            getView().showTipNotification(ResManager.loadKDString("无交通工具数据。", "BusiTripMobEntryInfoPlugin_4", "wtc-wtam-formplugin",  new Object[0]));
        }else {


            CloseCallBack typeCallBack=new CloseCallBack(this,"back_traveltool");
            ComComponentsHelper.getInstance().openNoHelpTypePage(getView(), ResManager.loadKDString("请选择","BusiTripMobEntryInfoPlugin_5", "wtc-wtam-formplugin"),
                    TypeSelCusStyleEnum.BUSITRAVEL.getEvent() , traverParams, typeCallBack);
        }
    }

    /**
     * Builds the parameter map for the multi-period date picker. The clicked row's current values
     * and its trip type's time rule go through WtcTimeRangeControlService, which fills argsModel,
     * and the results are copied into string-keyed entries the picker reads.
     */
    private Map<String, Object> setSelectDateParams() {
        DynamicObject mainDataEntity = getView().getModel().getDataEntity();
        Long attFileBo = null;
        // The attendance file id stays null when the header or its attfile is missing, and is
        // defaulted further down.
        if (mainDataEntity != null && mainDataEntity.getDynamicObject("attfile")!=null) {
            attFileBo = mainDataEntity.getDynamicObject("attfile").getLong("id");
        }

        DynamicObject dynamicObject = mobBusiTripBusiness.getEntryClickRowData(getView());
        // The clicked row is serialized to Base64 so the picker page can rebuild the whole row,
        // not just its dates.
        String entryEntityStr = SerializationUtils.serializeToBase64(dynamicObject);

        // Tells the time-range service where the type's rule lives: entity wtbd_traveltype, fields
        // applytimetype and jumpstep, keyed by the row's busitriptype id. The row's current start
        // and end serve as the original values.
        ApplyTimeTypeParam applyTimeTypeParam = new ApplyTimeTypeParam();
        applyTimeTypeParam.setOriStartTime(dynamicObject.getDate("startdate"));
        applyTimeTypeParam.setOriEndTime(dynamicObject.getDate("enddate"));
        applyTimeTypeParam.setOriStartBtnTypeEnum(WtcTimeRangeBtnTypeEnum.getEnumByValue(dynamicObject.getString("startmethod")));
        applyTimeTypeParam.setOriEndBtnTypeEnum(WtcTimeRangeBtnTypeEnum.getEnumByValue(dynamicObject.getString("endmethod")));
        applyTimeTypeParam.setEntity("wtbd_traveltype");
        applyTimeTypeParam.setApplyTimeTypeField("applytimetype");
        applyTimeTypeParam.setJumpStepField("jumpstep");
        applyTimeTypeParam.setTypeId(WTCDynamicObjectUtils.getBaseDataId(dynamicObject,"busitriptype"));
        String disableTip = WtcTimeRangeControlService.getInstance().getDisableTip(BillTypeEnum.EVECTIONBILL.getBillName());
        applyTimeTypeParam.setDisableTip(disableTip);

        // A missing attendance file becomes id 0, so both the param and the attFileBo map entry
        // always carry a number.
        attFileBo = attFileBo == null ? 0 : attFileBo;
        applyTimeTypeParam.setAttFileBoId(attFileBo);
        WtcTimeRangeArgsModel argsModel = new WtcTimeRangeArgsModel();

        // setApplyTimeTypeData fills argsModel in place. Method codes go back to values with
        // getValueByCode, mirroring getEnumByValue used on the row's strings above.
        WtcTimeRangeControlService.getInstance().setApplyTimeTypeData(applyTimeTypeParam, argsModel);
        Map<String, Object> customParams = new HashMap<>(4);
        customParams.put("startmethod",WtcTimeRangeBtnTypeEnum.getValueByCode(argsModel.getStartMethod()));
        customParams.put("endmethod",WtcTimeRangeBtnTypeEnum.getValueByCode(argsModel.getEndMethod()));
        customParams.put("APPLY_TIME_TYPE", argsModel.getApplyTimeType());
        customParams.put("APPLY_TIME_STEP", argsModel.getMinuteStep());

        // Date-only text feeds startdate and enddate. Minute-precision text feeds
        // dateTransformation together with the method value already in the map, so startmethod and
        // endmethod must be put before the date strings are built.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat simpleDateFormatHHmm = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        Date defaultStartTime = argsModel.getDefaultStartTime();
        // A default time can be absent, and then its date and display keys are left out of the map
        // rather than set to null.
        if (defaultStartTime != null) {
            customParams.put("startdate", simpleDateFormat.format(defaultStartTime));
            customParams.put("startdatestr", MobBusiTripHelper.dateTransformation(simpleDateFormatHHmm.format(defaultStartTime),(String) customParams.get("startmethod")));
        }
        Date defaultEndTime = argsModel.getDefaultEndTime();
        if (defaultEndTime != null) {
            customParams.put("enddate", simpleDateFormat.format(defaultEndTime));
            customParams.put("enddatestr", MobBusiTripHelper.dateTransformation(simpleDateFormatHHmm.format(defaultEndTime),(String) customParams.get("endmethod")));
        }

        customParams.put("attFileBo", attFileBo);
        customParams.put("entryentity", entryEntityStr);
        return customParams;
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Dispatches on the bound property name rather than the control key.
        String entityId = beforeF7SelectEvent.getProperty().getName();
        if ("from".equals(entityId) || "to".equals(entityId)) {
            // from and to are city fields. Only the picker caption is replaced and the F7 goes
            // ahead.
            CityEdit cityEdit = (CityEdit) beforeF7SelectEvent.getSource();
            cityEdit.setCaption(new LocaleString(ResManager.loadKDString("城市", "BusiTripMobEntryInfoPlugin_6", "wtc-wtam-formplugin")));
        }else if (HRStringUtils.equals("traveltool",entityId)){
            // 交通工具
            clickTravelTool();
            // The standard lookup is cancelled so the custom travel-tool popup is the only picker.
            beforeF7SelectEvent.setCancel(true);
        }else if ("busitriptype".equals(entityId)){
            //出差类型
            Container control = getControl("flexbusitriptype");
            // Simulating a tap on flexbusitriptype reuses the click handler's checks (cancelled
            // row, employee, storage, empty list) before the type popup opens.
            control.click();
            beforeF7SelectEvent.setCancel(true);
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        //日期多选回传日期参数 和 类型弹窗回传数据
        String actionId=event.getActionId();
        switch (actionId) {
            case "back_type":
                // The return data is cast to a String map and passed unchanged to the business
                // helper, which writes it into the view.
                Map<String,String> returnData = (Map<String, String>)event.getReturnData();
                mobBusiTripBusiness.setType(getView(), returnData);
                break;
            case "back_selectdate":
                returnData = (Map<String, String>)event.getReturnData();
                mobBusiTripBusiness.setSelectDates(getView(), returnData);
                break;
            case "back_traveltool":
                returnData = (Map<String, String>)event.getReturnData();
                mobBusiTripBusiness.setTravelTool(getView(), returnData);
                break;
            default:
                break;
        }
    }



    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // On a change bill (ischange) the row is not removed. It is marked cancelled, its times
        // are zeroed and the totals are redone. On other bills it is deleted through the business
        // helper.
        if (operateKey.equals("mob_deleteentry")) {
            // 获取值，判断是否变更单
            if (getModel().getDataEntity().getBoolean("ischange")){
                // Cancelling the operation here keeps the row in place when the storage check
                // reports a block.
                if (BusiTripBillService.getInstance().checkEntryStorage(getView(), getModel())) {
                    args.setCancel(true);
                    return;
                }
                //作废单据logo顺移
                cancelEntry();
                //修改按钮隐藏
                mobBusiTripBusiness.setMobOpLineVisable(getModel(),getView());
                DynamicObject mainEntity = getView().getModel().getDataEntity(true);
                setTripTotal(mainEntity);
            }else{
                // A true result from checkMinEntryCount ends handling before deleteEntry, so the
                // last required row is not removed.
                if (MobileCommonServiceHelper.getInstance().checkMinEntryCount(getView(), args, "entryentity")) {
                    return;
                }
                mobBusiTripBusiness.deleteEntry(getView());
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            case "newentry":
                // A new row is appended at the end, so its index is the row count minus one. With
                // 3 rows the markers of row 2 are hidden, because no rule result exists yet.
                mobBusiTripBusiness.showEntryCardHeader(getView());
                //隐藏交通工具和事由必填
                CardEntry cardEntry = getCardEntry();
                int length = cardEntry.getEntryData().getDataEntitys().length - 1;
                cardEntry.setChildVisible(false, length, new String[]{"istravelrequire", "isreasonrequire"});
                break;
            case "deleteentry":
                mobBusiTripBusiness.showEntryCardHeader(getView());
                //总时长汇总到抬头处
                DynamicObject mainEntity = getView().getModel().getDataEntity(true);
                // After a standard delete, the header total is rebuilt from the remaining rows.
                setTripTotal(mainEntity);
                break;
            case "mob_deleteentry":
            default:
                break;
        }
    }

    /**
     * wtam_busitripbill and wtam_busitripselfbill use the entryentity card, and every other entity
     * id uses entryentity1.
     */
    private CardEntry getCardEntry(){
        String entityId = getView().getEntityId();
        CardEntry cardEntry;
        if("wtam_busitripbill".equals(entityId)||"wtam_busitripselfbill".equals(entityId)){
            cardEntry = getView().getControl("entryentity");
        }else{
            cardEntry = getView().getControl("entryentity1");
        }
        return cardEntry;
    }

    /**
     * Marks the focused row cancelled instead of deleting it. Unit A gets the day label and any
     * other unit the hour label, so strapplytime becomes "0.00" followed by that label. owndate is
     * then recomputed from the row's unchanged dates.
     */
    private void cancelEntry() {
        CardEntry entryGrid = getView().getControl("entryentity");
        int focusRowIndex = entryGrid.getEntryState().getFocusRow();
        DynamicObject focusRow = getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(focusRowIndex);

        //显示作废logo
        String unit = "";

        if (HRStringUtils.equals(focusRow.getString("unit"), "A")) {
            unit = ResManager.loadKDString("天", "MobBusiChangeDetailPlugin_7", "wtc-wtam-formplugin");
        } else {
            unit = ResManager.loadKDString("小时", "MobBusiChangeDetailPlugin_8", "wtc-wtam-formplugin");
        }
        // These values are set on the DynamicObject directly, not through the model, so no
        // property-change handling runs for them.
        focusRow.set("cancelstatus", true);
        focusRow.set("triptime",BigDecimal.ZERO);
        focusRow.set("efftctime",BigDecimal.ZERO);
        focusRow.set("strapplytime", "0.00" + unit);
        //作废重算时长
        BustripEntityCheckService checkDateHelper = getCheckHelper(focusRow, focusRowIndex);
        BillResponse dateResponse = checkDateHelper.checkStartDateAndEndDate();
        if (dateResponse.isSuccess()) {
            Date ownData = dateResponse.getData();
            getView().getModel().setValue("owndate", ownData, focusRowIndex);
        }
        // Only entryentity1 is refreshed here.
        getView().updateView("entryentity1");
    }


    /**
     * Lays out the header total into triptotaltimeflex in the apply mode.
     */
    private void setTripTotal(DynamicObject mainEntity){
            BusiTripBillUtil.tripTotalTimeLineFeed(mainEntity,getView(),"triptotaltimeflex", "apply");
    }

    /**
     * Returns true when the time check should stop: the cached values differ from the row, or the
     * start/end check failed. Returns false when either date is missing, or after the check
     * passed. It also returns false after the overlap tip is shown, so checkTimeAndType still
     * runs.
     */
    private boolean timeChange(int focusRow){
        DynamicObject strDataEntity = getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(focusRow);
        if (strDataEntity.get("startdate") != null && strDataEntity.get("enddate") != null){
            String startMethod = getView().getPageCache().get("startmethod");
            String endMethod = getView().getPageCache().get("endmethod");
            String startStr = getView().getPageCache().get("startdate");
            String endStr = getView().getPageCache().get("enddate");
            // The page cache must hold the same method strings as the row. A missing cached value
            // counts as a mismatch.
            if (startMethod == null || !startMethod.equals(strDataEntity.get("startmethod"))){
                return true;
            }
            if (endMethod == null || !endMethod.equals(strDataEntity.get("endmethod"))){
                return true;
            }

            // Cached dates are epoch milliseconds stored as strings and compared to the row dates'
            // getTime. A non-numeric cached string would make parseLong throw.
            if (startStr == null || strDataEntity.getDate("startdate").getTime()!=Long.parseLong(startStr)){
                return true;
            }

            if (endStr == null || strDataEntity.getDate("enddate").getTime()!=Long.parseLong(endStr)){
                return true;
            }

            BustripEntityCheckService checkDateHelper = getCheckHelper(strDataEntity, focusRow);
            LOG.info("BusiTripMobCommonPlugin.propertyChanged.DATE.starttime:{}", System.currentTimeMillis());
            BillResponse dateResponse = checkDateHelper.checkStartDateAndEndDate();
            LOG.info("BusiTripMobCommonPlugin.propertyChanged.DATE.endtime:{}", System.currentTimeMillis());
            if (dateResponse.isSuccess()) {
                Date ownData = dateResponse.getData();
                LOG.info("BusiTripMobCommonPlugin.propertyChanged.ownData:{}", ownData);
                getView().getModel().setValue("owndate", ownData, focusRow);
                //校验日期重叠
                BillResponse billResponse = checkStagingBillRepeat(focusRow);
                if (!billResponse.isSuccess()) {
                    getView().showTipNotification(BusiTripBillKDStringHelper.checkTime());
                    return false;
                }
            } else {
                LOG.info("BusiTripMobCommonPlugin.propertyChanged.Message:{}", dateResponse.getMessage().get(0));
                getView().showTipNotification(dateResponse.getMessage().get(0));
                return true;
            }
        }
        return false;
    }

    /**
     * 校验日期重叠
     */
    private BillResponse checkStagingBillRepeat(int focusRow){
        // Builds one BillEntryEntityVo per row with a 1-based row index and the header's
        // attendance file id. The focused row becomes curVo and the others go into the list
        // checked against it. With a single row there is nothing to compare, so success is
        // returned.
        DynamicObjectCollection coll = getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        DynamicObject dataEntity = getView().getModel().getDataEntity(true);
        long attFileId = WTCDynamicObjectUtils.getBaseDataId(dataEntity, "attfile");
        List<BillEntryEntityVo> list = Lists.newArrayListWithExpectedSize(coll.size());
        BillEntryEntityVo curVo = new BillEntryEntityVo();
        for (int index = 0; index < coll.size(); index++) {
            DynamicObject entry = coll.get(index);
            BillEntryEntityVo billEntryEntityVo = new BillEntryEntityVo();
            billEntryEntityVo.setRowIndex(index + 1);
            billEntryEntityVo.setStartDate(entry.getDate("startdate"));
            billEntryEntityVo.setAttFileBoid(attFileId);
            billEntryEntityVo.setStartMethod(entry.getString("startmethod"));
            billEntryEntityVo.setEndDate(entry.getDate("enddate"));
            billEntryEntityVo.setEndMethod(entry.getString("endmethod"));
            billEntryEntityVo.setOwnDate(entry.getDate("owndate"));
            if (index == focusRow) {
                curVo = billEntryEntityVo;
            } else {
                list.add(billEntryEntityVo);
            }
        }
        if (list.isEmpty()){
            return BillResponse.success();
        }
        return  new BustripBillPeriodService().checkStagingBillRepeat(list, curVo);
    }

    /**
     * 获取的校验类
     *
     * @param dataEntity 分录行数据
     * @param entryIndex 分录行号
     */
    private BustripEntityCheckService getCheckHelper(DynamicObject dataEntity, int entryIndex) {
        // The attendance file id defaults to 0 and applyType to false when the header or its
        // attfile is missing.
        DynamicObject mainDataEntity = getView().getModel().getDataEntity(true);
        Long attFileBo = 0l;
        Boolean applyType = Boolean.FALSE;
        if(mainDataEntity != null){
            if (mainDataEntity.getDynamicObject("attfile") != null) {
                attFileBo = mainDataEntity.getDynamicObject("attfile").getLong("id");
            }
            applyType = mainDataEntity.getBoolean("applytyperadio");
        }
        LOG.info("BusiTripMobCommonPlugin.getCheckHelper.attFileBo:{},dataEntity:{},busitriptype:{}", attFileBo, dataEntity,
                dataEntity.get("busitriptype"));
        // The check runs as a save operation on the current entity, with the whole header as the
        // bill list and the row and its index as the entry context. A fresh service is built on
        // every call, so no check state is shared between rows.
        String appId = BillCommonService.getInstance().getAuthAppIdForFormPlugin(this.getView());
        UnifyBillApplyAttr applyAttr = new UnifyBillApplyAttr(appId, getView().getEntityId());
        applyAttr.setEntityNumber(getView().getEntityId());
        applyAttr.setOpKey("save");
        applyAttr.setBillDys(WTCCollections.modifiableList(mainDataEntity));
        applyAttr.setBillEntityCheckContext(
                new UnifyBillEntityCheckContext(mainDataEntity, dataEntity, entryIndex, "entryentity"));
        BustripEntityCheckService bustripEntityCheckService = BustripEntityCheckService.createService(attFileBo, ApplyBillCheckEnum.BUSTRIP,
                dataEntity, applyType, applyAttr);
        return bustripEntityCheckService;
    }





}
